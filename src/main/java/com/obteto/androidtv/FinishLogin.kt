package com.obteto.androidtv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies a signed-in account: its expiry and notice, the saved user names, and the favourites,
 * recent entries and sort choices kept for it, then opens home.
 */
internal fun finishLogin(
    preferences: SharedPreferences,
    username: MutableState<String>,
    accountExpiresAt: MutableState<String>,
    expiryNoticeSession: MutableState<ExpiryNoticeSession?>,
    savedUsernames: MutableState<List<String>>,
    favoriteEntries: MutableState<List<Entry>>,
    recentEntries: MutableState<List<Entry>>,
    vodSortByCategory: MutableState<Map<String, String>>,
    password: MutableState<String>,
    validatedSession: MutableState<String>,
    screen: MutableState<String>,
    user: JSONObject,
) {
    username.value = user.optString("username").ifBlank { username.value }
    accountExpiresAt.value = user.optString("expiresAt")
    expiryNoticeSession.value = ExpiryNoticeSession.fromUser(user)
    // The account just used comes first; a name is listed once whatever its case.
    savedUsernames.value = listOf(username.value) +
        readSavedUsernames(preferences).filterNot { it.equals(username.value, ignoreCase = true) }
    preferences.edit()
        .putString("last_username", username.value)
        .putString("saved_usernames", JSONArray(savedUsernames.value).toString())
        .apply()
    favoriteEntries.value = readEntries(preferences, profileKey(username, "favorites"))
    recentEntries.value = readEntries(preferences, profileKey(username, "recent"))
    val sorts = runCatching { JSONObject(preferences.getString(profileKey(username, "vod_sorts"), null) ?: "{}") }
        .getOrElse { JSONObject() }
    vodSortByCategory.value = sorts.keys().asSequence().associateWith { sorts.optString(it) }
    password.value = ""
    validatedSession.value = ObtetoApi.token.orEmpty()
    screen.value = "home"
}

/** The user names that signed in on this device, most recent first. */
internal fun readSavedUsernames(preferences: SharedPreferences): List<String> {
    val array = runCatching { JSONArray(preferences.getString("saved_usernames", null) ?: "[]") }
        .getOrElse { JSONArray() }
    return (0 until array.length()).map(array::optString).filter(String::isNotBlank)
}

/** Signs in with a saved account's credentials, ending the session in use first. */
internal suspend fun loginWithSavedCredentials(
    context: Context,
    preferences: SharedPreferences,
    username: MutableState<String>,
    accountExpiresAt: MutableState<String>,
    expiryNoticeSession: MutableState<ExpiryNoticeSession?>,
    savedUsernames: MutableState<List<String>>,
    favoriteEntries: MutableState<List<Entry>>,
    recentEntries: MutableState<List<Entry>>,
    vodSortByCategory: MutableState<Map<String, String>>,
    password: MutableState<String>,
    validatedSession: MutableState<String>,
    screen: MutableState<String>,
    credentials: SavedCredentials,
) {
    ObtetoApi.token?.let { previous -> coroutineScope { logoutPreviousSession(previous) } }
    username.value = credentials.username
    password.value = credentials.password
    performLogin(
        context,
        username,
        password,
        preferences,
        accountExpiresAt,
        expiryNoticeSession,
        savedUsernames,
        favoriteEntries,
        recentEntries,
        vodSortByCategory,
        validatedSession,
        screen,
    )
}
