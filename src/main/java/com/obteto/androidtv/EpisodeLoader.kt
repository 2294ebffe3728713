/*
 * Fills the series detail screen by launching two independent coroutines in the caller's scope,
 * one for series metadata and one for the episode list. Each coroutine writes Compose state only
 * after episodesRequestActive confirms that the generation, session token, screen and series id
 * still match. That check discards replies that arrive after the user has moved on. The episode
 * load also saves the series' episode ids to preferences and restores each episode's position,
 * watched flag and last-played time from there. Errors become user-facing messages, and
 * cancellation is rethrown.
 */
package com.obteto.androidtv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Loads series details and the episode list in parallel; results are applied only while the request is still current.
internal fun CoroutineScope.loadEpisodes(
    entry: Entry,
    session: String,
    preferences: SharedPreferences,
    generation: Int,
    detailGeneration: MutableIntState,
    screen: MutableState<String>,
    seriesId: MutableState<String>,
    seriesDetails: MutableState<JSONObject?>,
    entries: MutableState<List<Entry>>,
    seriesEpisodeQueue: MutableState<List<Entry>>,
    username: MutableState<String>,
    episodePositions: MutableState<Map<String, Long>>,
    watchedEpisodeIds: MutableState<Set<String>>,
    episodePlayedAt: MutableState<Map<String, Long>>,
    error: MutableState<String?>,
    detailEpisodesLoading: MutableState<Boolean>,
) {
    // Each launch catches its own exceptions, so a metadata failure does not stop the episode
    // load, and the reverse holds too.
    launch {
        try {
            val details = ObtetoApi.metadata("/api/app/vod/series/${entry.id}", session)
            if (generation.episodesRequestActive(session, entry, detailGeneration, screen, seriesId)) {
                seriesDetails.value = details
            }
        } catch (throwable: CancellationException) {
            // Rethrown so that cancelling the scope ends the coroutine instead of being shown as a
            // load failure.
            throw throwable
        } catch (throwable: Exception) {
            if (generation.episodesRequestActive(session, entry, detailGeneration, screen, seriesId)) {
                // Keeps any details already loaded and replaces only "plot" with the error text,
                // starting from "{}" when nothing has loaded yet; the copy also gives the state a
                // new object.
                seriesDetails.value = JSONObject(seriesDetails.value?.toString() ?: "{}")
                    .put("plot", clientFailureMessage(throwable, "No se pudo cargar la información. Vuelve a abrir la ficha para reintentar."))
            }
        }
    }
    launch {
        try {
            val response = ObtetoApi.request("/api/app/series/${entry.id}/episodes", sessionToken = session)
            // A reply without "episodes" yields an empty list rather than an exception.
            val array = response.optJSONArray("episodes") ?: JSONArray()
            // optJSONObject returns null for elements that are not objects, and mapNotNull drops
            // them.
            val loadedEpisodes = episodeEntries((0 until array.length()).mapNotNull(array::optJSONObject), entry.id)
            if (generation.episodesRequestActive(session, entry, detailGeneration, screen, seriesId)) {
                entries.value = loadedEpisodes
                seriesEpisodeQueue.value = loadedEpisodes
                // Records under a per-profile key which episode ids belong to this series; apply
                // writes in the background.
                preferences.edit().putStringSet(profileKey(username, "series_episode_ids_${entry.id}"), loadedEpisodes.map(Entry::id).toSet()).apply()
                episodePositions.value = loadedEpisodes.mapNotNull { ep ->
                    val pos = preferences.getLong(episodePositionKey(seriesId, username, ep.id), 0)
                    // A stored 0, or no stored value at all, means no resume point, so that
                    // episode is left out of the map.
                    if (pos > 0) ep.id to pos else null
                }.toMap()
                watchedEpisodeIds.value = loadedEpisodes.filter { ep -> preferences.getBoolean(episodeWatchedKey(seriesId, username, ep.id), false) }.map(Entry::id).toSet()
                // Every loaded episode gets an entry, combining its played time and its
                // progress-state time through EpisodeResumePolicy.timestamp.
                episodePlayedAt.value = loadedEpisodes.associate { episode ->
                    episode.id to EpisodeResumePolicy.timestamp(
                        preferences.getLong(profileKey(username, "episode_played_${entry.id}_${episode.id}"), 0L),
                        preferences.getLong(progressStateKey(username, "episode", entry.id, episode.id), 0L),
                    )
                }
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            if (generation.episodesRequestActive(session, entry, detailGeneration, screen, seriesId)) {
                error.value = clientFailureMessage(throwable, "No se pudieron cargar los capítulos. Vuelve a abrir la ficha para reintentar.")
            }
        } finally {
            // Runs after both success and failure, but only for the current request, so a stale
            // reply never clears the flag of a newer load.
            if (generation.episodesRequestActive(session, entry, detailGeneration, screen, seriesId)) detailEpisodesLoading.value = false
        }
    }
}

/** The reply of a request made under this generation still applies: same session, series and screen. */
internal fun Int.episodesRequestActive(
    session: String,
    entry: Entry,
    detailGeneration: MutableIntState,
    screen: MutableState<String>,
    seriesId: MutableState<String>,
): Boolean =
    this == detailGeneration.intValue && session == ObtetoApi.token && screen.value == "details" && seriesId.value == entry.id

/** The series' episodes as entries: season as category, "T1 · E4" as subtitle, the series as parent. */
internal fun episodeEntries(episodes: List<JSONObject>, seriesId: String): List<Entry> = episodes.map {
    // optInt gives 0 for a missing season or number, so such an episode gets categoryId "0" and
    // subtitle "T0 · E0".
    Entry(
        id = it.optString("id"),
        name = it.optString("name"),
        categoryId = it.optInt("season").toString(),
        subtitle = "T${it.optInt("season")} · E${it.optInt("number")}",
        poster = it.optString("posterUrl"),
        type = "episode",
        parentId = seriesId,
    )
}
