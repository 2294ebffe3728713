/*
 * Sends the typed username and password to the login endpoint, keeps the returned token in memory
 * and on disk, saves the credentials, then hands the user object to finishLogin.
 */
package com.obteto.androidtv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Signs in with the entered credentials, stores the session and finishes the login. */
internal suspend fun performLogin(
    appContext: Context,
    username: MutableState<String>,
    password: MutableState<String>,
    preferences: SharedPreferences,
    accountExpiresAt: MutableState<String>,
    expiryNoticeSession: MutableState<ExpiryNoticeSession?>,
    savedUsernames: MutableState<List<String>>,
    favoriteEntries: MutableState<List<Entry>>,
    recentEntries: MutableState<List<Entry>>,
    vodSortByCategory: MutableState<Map<String, String>>,
    validatedSession: MutableState<String>,
    screen: MutableState<String>,
) {
    val response = ObtetoApi.request(
        "/api/app/login",
        method = "POST",
        body = JSONObject()
            .put("username", username.value)
            .put("password", password.value),
    )
    // A missing or blank token throws, which stops the login before anything is stored.
    ObtetoApi.token = response.optString("token").takeIf(String::isNotBlank)
        ?: error("El servidor no devolvió una sesión válida.")
    SessionTokenStore.save(appContext, ObtetoApi.token!!)
    // Trimming happens only after the request, so the server received the name as typed while
    // storage and finishLogin get the trimmed one; for example, " ana " is sent as typed and saved
    // as "ana".
    username.value = username.value.trim()
    SessionTokenStore.saveCredentials(appContext, username.value, password.value)
    // If the response has no user object, a minimal one holding only the trimmed username is
    // built.
    val user = response.optJSONObject("user") ?: JSONObject().put("username", username.value)
    finishLogin(
        preferences = preferences,
        username = username,
        accountExpiresAt = accountExpiresAt,
        expiryNoticeSession = expiryNoticeSession,
        savedUsernames = savedUsernames,
        favoriteEntries = favoriteEntries,
        recentEntries = recentEntries,
        vodSortByCategory = vodSortByCategory,
        password = password,
        validatedSession = validatedSession,
        screen = screen,
        user = user,
    )
}
