package com.obteto.androidtv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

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

/*
 * The account's favourites and their sync state, kept beside them per account: the favourites
 * (profileKey "favorites", as writeEntries writes them), "favorites_pending" (a change not yet
 * acknowledged by the portal), "favorites_revision" (the revision of the favourites on this
 * device) and "favorites_remote_revision" (the portal's revision last seen).
 */

/** Marks a change of the account's favourites for the portal: pending, with a revision above both known ones. */
internal fun markFavoritesChanged(preferences: SharedPreferences, username: MutableState<String>) {
    val revision = FavoriteSyncPolicy.nextRevision(
        preferences.getLong(profileKey(username, "favorites_revision"), 0L),
        preferences.getLong(profileKey(username, "favorites_remote_revision"), 0L),
        System.currentTimeMillis(),
    )
    preferences.edit()
        .putLong(profileKey(username, "favorites_revision"), revision)
        .putBoolean(profileKey(username, "favorites_pending"), true)
        .apply()
}

/**
 * Keeps the account's favourites in step with the portal's profile (GET and PUT
 * /api/app/profile): a pending or newer change of this device is uploaded under a revision above
 * the portal's; otherwise the portal's favourites replace this device's. A change made while the
 * upload ran, or a profile the portal refuses as older (409), is synced again in favoriteSyncJob.
 */
internal suspend fun synchronizeAccountProfile(
    preferences: SharedPreferences,
    username: MutableState<String>,
    scope: CoroutineScope,
    favoriteSyncJob: MutableState<Job?>,
    favoriteEntries: MutableState<List<Entry>>
) {
    val account = profileKey(username, "")
    val session = ObtetoApi.token ?: return
    val remote = ObtetoApi.request("/api/app/profile", sessionToken = session)
    // Another account signed in meanwhile: its own sync runs.
    if (profileKey(username, "") != account) return
    val remoteTime = remote.optLong("revision")
    val localTime = preferences.getLong(account + "favorites_revision", 0L)
    val local = JSONArray(preferences.getString(account + "favorites", null) ?: "[]")
    val pending = preferences.getBoolean(account + "favorites_pending", false)
    if (!FavoriteSyncPolicy.shouldUpload(pending, localTime, remoteTime, local.length() > 0)) {
        preferences.edit()
            .putString(account + "favorites", (remote.optJSONArray("favorites") ?: JSONArray()).toString())
            .putLong(account + "favorites_revision", remoteTime)
            .putLong(account + "favorites_remote_revision", remoteTime)
            .apply()
        favoriteEntries.value = readEntries(preferences, account + "favorites")
        return
    }
    val sent = if (localTime > remoteTime) localTime else {
        FavoriteSyncPolicy.nextRevision(localTime, remoteTime, System.currentTimeMillis())
    }
    preferences.edit().putLong(account + "favorites_revision", sent).apply()
    val acknowledged = try {
        ObtetoApi.request("/api/app/profile", "PUT", JSONObject().put("revision", sent).put("favorites", local), session)
        if (profileKey(username, "") != account) return
        val acknowledged = FavoriteSyncPolicy.canAcknowledge(sent, preferences.getLong(account + "favorites_revision", 0L))
        val editor = preferences.edit().putLong(account + "favorites_remote_revision", sent)
        if (acknowledged) editor.putBoolean(account + "favorites_pending", false)
        editor.apply()
        acknowledged
    } catch (error: ApiException) {
        if (error.statusCode != 409) throw error
        false
    }
    if (!acknowledged) {
        favoriteSyncJob.value = scope.launch {
            syncAccountProfileQuietly(preferences, username, scope, favoriteSyncJob, favoriteEntries)
        }
    }
}
