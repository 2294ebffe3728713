/*
 * Loads recent movies and series concurrently inside a supervisorScope, so one request failing
 * does not cancel the other. Each request parses its items into PortalRelease entries and merges
 * them into releases as soon as its batch arrives. Once both requests finish, releases is
 * overwritten with the successful lists, and the failure flag is set only when every request
 * failed. The loading flag is raised at the start and cleared at the end.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

internal suspend fun refreshReleases(
    releasesLoading:     MutableState<Boolean>,
    session: String,
    releasesRetry: MutableIntState,
    releases:  MutableState<List<PortalRelease>>,
    releasesFailed:       MutableState<Boolean>
) {
    releasesLoading.value = true
    val result = supervisorScope {
        listOf(
            "movie" to "/api/app/vod?kind=movies&categoryId=recent&sort=recent&page=1",
            "series" to "/api/app/vod?kind=series&categoryId=recent&sort=recent&page=1"
        ).map { (kind, path) ->
            async {
                try {
                    val data = ObtetoApi.metadata(
                        path,
                        session,
                        releasesRetry.intValue > 0
                    )
                    // A response without an items array is thrown here and ends up as null in the
                    // generic catch below.
                    val array = data.optJSONArray("items") ?: throw IOException("El catálogo reciente no está disponible.")
                    val items = mutableListOf<PortalRelease>()
                    for (i in 0 until array.length()) {
                        val release = array.optJSONObject(i) ?: continue
                        val id = release.optString("id")
                        val name = release.optString("name")
                        // Entries need an all-digit id and a non-blank name; an id such as "12a",
                        // or an empty one, is skipped.
                        if (!id.matches(Regex("[0-9]+")) || name.isBlank()) continue
                        items += PortalRelease(id, name, release.optString("posterUrl"), kind, release.optString("rating"))
                    }
                    // Replace this kind's entries as soon as its batch arrives
                    releases.value = releases.value.filter { it.kind != kind } + items
                    items
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so that a cancelled refresh is not recorded as a
                    // failed kind.
                    throw cause
                } catch (_: Exception) {
                    null
                }
            }
        }.awaitAll()
    }
    // This overwrites the incremental merges, movies before series; a kind that failed contributes
    // nothing, even if entries for it were present before.
    releases.value = (result.filterNotNull().flatten())
    // Both null gives true; one successful list, even an empty one, gives false.
    releasesFailed.value = result.all { it == null }
    releasesLoading.value = false
}
