/*
 * Restores a login from stored credentials by forwarding them, with the context, preferences and
 * every login-related state holder, to loginWithSavedCredentials.
 */
package com.obteto.androidtv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun restoreSavedLogin(
    credentials: SavedCredentials,
    appContext: Context,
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
) {
    // Only the parameter names and order change: appContext is passed as context and credentials
    // moves last. The state holders are shared references, so any update loginWithSavedCredentials
    // makes reaches the caller's state directly.
    loginWithSavedCredentials(
        context = appContext,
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
        credentials = credentials,
    )
}
