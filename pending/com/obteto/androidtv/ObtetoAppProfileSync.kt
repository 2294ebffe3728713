package com.obteto.androidtv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

internal suspend fun syncAccountProfileQuietly(
    preferences: SharedPreferences,
    username: MutableState<String>,
    scope: CoroutineScope,
    favoriteSyncJob: MutableState<Job?>,
    favoriteEntries: MutableState<List<Entry>>
) {
    try {
        synchronizeAccountProfile(preferences, username, scope, favoriteSyncJob, favoriteEntries)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Los errores de sincronización se ignoran.
    }
}
