/*
 * Tests synchronizeAccountProfile for user "ana" against standIns.portal through ObtetoApi and the
 * app's real shared preferences. Each test plays the part of another device by signing in and
 * PUTting a profile with a chosen revision. It then runs one sync and checks the portal's
 * favourites and revision, the favorites state and the per-account keys: the list, its revision,
 * the remote revision and the pending flag.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoriteSyncRulesTest {
    @get:Rule
    val standIns = StandIns()

    private val preferences = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
    private val username = mutableStateOf("ana")
    private val favorites = mutableStateOf(emptyList<Entry>())

    /**
     * Reads the portal's current profile. It relies on the ObtetoApi.token that otherDeviceSaves
     * has set.
     */
    private fun profile() = runBlocking { ObtetoApi.request("/api/app/profile") }

    // Signs in and has "another device" store [ids] in the profile, ahead of its revision by [ahead] ms.
    private fun otherDeviceSaves(ahead: Long, vararg ids: String): Long = runBlocking {
        // The revision is the larger of the portal's and the wall clock, plus `ahead`; with
        // 86_400_000 it lies a day ahead. It is returned so tests can compare revisions later.
        val login = JSONObject().put("username", "ana").put("password", "ana2026")
        ObtetoApi.token = ObtetoApi.request("/api/app/login", "POST", login).getString("token")
        val revision = maxOf(profile().getLong("revision"), System.currentTimeMillis()) + ahead
        val saved = JSONArray(ids.map { JSONObject().put("id", it).put("type", "movie").put("name", it) })
        ObtetoApi.request("/api/app/profile", "PUT", JSONObject().put("revision", revision).put("favorites", saved))
        revision
    }

    /**
     * Lists the "id" fields in array order, so assertions also check ordering.
     */
    private fun ids(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it).getString("id") }

    @Test
    fun aPendingChangeIsSentAboveAPortalClockAheadAndAChangeDuringTheUploadIsSentAgain() {
        writeEntries(preferences, "account_ana_favorites", listOf(Entry("101", "La 1 HD", type = "live")))
        markFavoritesChanged(preferences, username)
        // Read after markFavoritesChanged, so a later change to this key shows that the sync has
        // reached the upload.
        val before = preferences.getLong("account_ana_favorites_revision", 0L)
        // The portal's revision is a day ahead, yet the pending local change must still win over
        // it.
        otherDeviceSaves(86_400_000L, "2001")
        runBlocking {
            // The sync is a child of runBlocking, which returns only after the sync and the change
            // below have both finished.
            launch { synchronizeAccountProfile(preferences, username, this, mutableStateOf<Job?>(null), favorites) }
            // Once the upload is under way, the user adds a movie.
            while (preferences.getLong("account_ana_favorites_revision", 0L) == before) yield()
            writeEntries(preferences, "account_ana_favorites", listOf(Entry("2002", "Código rojo", type = "movie"), Entry("101", "La 1 HD", type = "live")))
            markFavoritesChanged(preferences, username)
        }
        // Only the second local list reaching the portal, with the pending flag then cleared,
        // proves the change made during the upload was sent again.
        assertEquals(listOf("2002", "101"), ids(profile().getJSONArray("favorites")))
        assertFalse(preferences.getBoolean("account_ana_favorites_pending", true))
    }

    @Test
    fun withNothingPendingThePortalsNewerFavouritesReplaceTheDevices() {
        // A profile with no favourites. Storing its revision as both local and remote leaves the
        // device in step and with nothing pending.
        val revision = otherDeviceSaves(1L)
        writeEntries(preferences, "account_ana_favorites", listOf(Entry("101", "La 1 HD", type = "live")))
        preferences.edit().putLong("account_ana_favorites_revision", revision)
            .putLong("account_ana_favorites_remote_revision", revision).commit()
        val newer = otherDeviceSaves(1_000L, "3001")
        runBlocking { synchronizeAccountProfile(preferences, username, this, mutableStateOf<Job?>(null), favorites) }
        assertEquals(listOf("3001"), favorites.value.map { it.id })
        // The portal's revision is still the newer one, so the device took the portal's list
        // without uploading.
        assertEquals(newer, profile().getLong("revision"))
    }
}
