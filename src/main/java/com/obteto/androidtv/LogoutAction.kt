/*
 * Signs the user out. It stops downloads, sends a logout request to the server, then clears the
 * session token and the saved account, channel and login state, and switches to the login screen.
 * Because the token becomes null, autoRefreshLoop returns at its next token check.
 */
package com.obteto.androidtv

import android.content.Context

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun logoutAction(
    context: Context,
    boxScope: BoxScope,
    accountExpiryDate: MutableState<String>,
    expiryWarning: MutableState<ExpiryNoticeSession?>,
    favoriteEntries: MutableState<List<Entry>>,
    recentEntries: MutableState<List<Entry>>,
    allEntries: MutableState<List<Entry>>,
    liveGuides: MutableState<Map<String, LiveGuide>>,
    selectedLiveChannel: MutableState<Entry?>,
    guideChannel: MutableState<Entry?>,
    username: MutableState<String>,
    password: MutableState<String>,
    lastError: MutableState<String>,
    screen: MutableState<String>,
): Unit {
    // Stop downloads before the session is invalidated.
    ContentDownloads.stop(context)
    // runCatching absorbs any exception from the request, so the local cleanup below always runs.
    runCatching { ObtetoApi.request("/api/app/logout", "POST", JSONObject()) }
    // Local state is cleared even when the logout request fails.
    ObtetoApi.token = null
    DirectPlayback.clear()
    // Removes the saved copy of the token, not only the in-memory one.
    SessionTokenStore.clearToken(context)
    accountExpiryDate.value = ""
    expiryWarning.value = null
    favoriteEntries.value = emptyList()
    recentEntries.value = emptyList()
    allEntries.value = emptyList()
    liveGuides.value = emptyMap()
    selectedLiveChannel.value = null
    guideChannel.value = null
    username.value = ""
    password.value = ""
    lastError.value = ""
    // The screen changes last, after every list and field has been reset.
    screen.value = "login"
}
