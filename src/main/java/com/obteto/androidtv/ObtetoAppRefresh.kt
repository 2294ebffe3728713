package com.obteto.androidtv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * When the lists are next due for an automatic refresh: never while it is off, else an interval
 * after the last refresh and not before the retry time of the last attempt.
 */
internal fun listsDueAt(
    preferences: SharedPreferences,
    listsKey: String,
    intervalMs: Long,
    failedListsAt: Ref.LongRef,
    autoRefreshLists: MutableState<Boolean>,
    now: Long,
): Long {
    if (!autoRefreshLists.value) return Long.MAX_VALUE
    // A refresh time past the clock (the clock was set back) counts as now.
    val refreshedAt = preferences.getLong(listsKey, 0L).coerceAtMost(now)
    return maxOf(refreshedAt + intervalMs, failedListsAt.element)
}

/**
 * Refreshes the lists of section on the portal and loads them again: the live channels and
 * categories, and the movie or series catalog on screen when its first page changed; posters of the
 * reloaded sections and home's releases are asked for again. Returns null when a refresh is
 * already under way or the session is not the one validated.
 */
internal fun obtetoAppRefreshLists(
    userKey: String,
    scope: CoroutineScope,
    refreshName: MutableState<String>,
    lastError: MutableState<String>,
    refreshStatus: MutableState<String>,
    refreshFailures: MutableState<Set<String>>,
    refresher: CatalogRefresher<JSONObject>,
    preferences: SharedPreferences,
    liveGuides: MutableState<Map<String, LiveGuide>>,
    allEntries: MutableState<List<Entry>>,
    guideChannel: MutableState<Entry?>,
    selectedLiveChannel: MutableState<Entry?>,
    mode: MutableState<String>,
    screen: MutableState<String>,
    categories: MutableState<List<Shelf>>,
    category: MutableState<String>,
    recentEntries: MutableState<List<Entry>>,
    favoriteEntries: MutableState<List<Entry>>,
    entries: MutableState<List<Entry>>,
    versions: MutableState<Map<String, String>>,
    catalogArtworkVersions: MutableState<ArtworkRevisions>,
    homeReleaseRefreshKey: MutableIntState,
    vodDetail: MutableState<JSONObject?>,
    selectedEpisode: MutableState<Entry?>,
    catalogLoadJob: MutableState<Job?>,
    catalogLoadIdentity: MutableIntState,
    vodLoading: MutableState<Boolean>,
    catalogReturn: MutableState<VodCatalogReturn?>,
    pendingVodReturnPosition: MutableState<CatalogReturnPosition?>,
    title: MutableState<String>,
    page: MutableIntState,
    pageCount: MutableIntState,
    totalCount: MutableIntState,
    loadingMore: MutableState<Boolean>,
    attemptedLoadMorePage: MutableIntState,
    loadMoreError: MutableState<String>,
    vodCategorySort: MutableState<Map<String, String>>,
    vodCategoriesKind: MutableState<String>,
    movieSearchQuery: MutableState<String>,
    seriesSearchQuery: MutableState<String>,
    sort: MutableState<String>,
    accountExpiryDate: MutableState<String>,
    validatedSession: MutableState<String>,
    overlayCatalogLoading: Boolean,
    section: CatalogSection = CatalogSection.ALL,
): Job? {
    val session = ObtetoApi.token
    if (refreshName.value.isNotEmpty() || session == null || session != validatedSession.value) return null
    refreshName.value = section.label
    refreshStatus.value = "Actualizando: ${section.label}…"
    val overlay = overlayCatalogLoading && screen.value == "catalog"
    if (overlay) vodLoading.value = true
    return scope.launch {
        try {
            val results = refresher.refresh(section)
            if (ObtetoApi.token != session) return@launch
            // Details and home's releases are read again from the refreshed lists.
            ObtetoApi.invalidateCatalogViews()
            results[CatalogSection.TV]?.let { result ->
                val (shelves, channels) = parseCatalog(result, liveGuides.value)
                allEntries.value = channels
                // The channels in use take their refreshed entries; one gone from the lists stays.
                selectedLiveChannel.value = selectedLiveChannel.value?.let { old -> channels.firstOrNull { it.id == old.id } ?: old }
                guideChannel.value = guideChannel.value?.let { old -> channels.firstOrNull { it.id == old.id } ?: old }
                if (mode.value == "live") {
                    categories.value = shelves
                    if (shelves.none { it.id == category.value }) {
                        category.value = initialCategoryId("live", shelves.map { it.id to it.name })
                    }
                    entries.value = allEntries.liveEntriesFor(recentEntries, favoriteEntries, category.value)
                }
            }
            val fingerprints = results.entries.associate { (refreshed, result) -> refreshed.key to result.toString().hashCode().toString() }
            val changed = results.keys.filter { versions.value[it.key] != fingerprints[it.key] }.map { it.key }
            versions.value = versions.value + fingerprints
            catalogArtworkVersions.value = catalogArtworkVersions.value.refresh(results.keys)
            homeReleaseRefreshKey.intValue++
            // A snapshot of a reloaded catalog is out of date: coming back loads it again.
            if (catalogReturn.value?.kind in changed) {
                catalogReturn.value = null
                pendingVodReturnPosition.value = null
            }
            if (screen.value != "details") {
                vodDetail.value = null
                selectedEpisode.value = null
            }
            if (screen.value == "catalog" && mode.value != "live" && mode.value in changed) {
                obtetoAppRequestVod(
                    category.value, scope, vodLoading, page, entries, loadingMore, lastError, category,
                    if (mode.value == "movies") movieSearchQuery else seriesSearchQuery, categories, pageCount,
                    attemptedLoadMorePage, totalCount, loadMoreError, catalogLoadIdentity, mode, screen, catalogLoadJob,
                    vodCategoriesKind, vodCategorySort, sort, recentEntries, favoriteEntries,
                )
            }
            preferences.edit().putLong("${userKey}lists_refreshed_at", System.currentTimeMillis()).apply()
            refreshFailures.value = refreshFailures.value - section.key
            refreshStatus.value = "Listas actualizadas."
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            refreshFailures.value = refreshFailures.value + section.key
            refreshStatus.value = clientFailureMessage(failure, "No se pudieron actualizar las listas.")
        } finally {
            refreshName.value = ""
            if (overlay && catalogLoadJob.value?.isActive != true) vodLoading.value = false
        }
    }
}

/**
 * Refreshes the programme guide on the portal and loads it again; the channel rows show the
 * programmes now on air. Returns null when a refresh is already under way.
 */
internal fun obtetoAppRefreshEpg(
    scope: CoroutineScope,
    refreshName: MutableState<String>,
    refreshStatus: MutableState<String>,
    lastError: MutableState<String>,
    refresher: CatalogRefresher<JSONObject>,
    liveGuides: MutableState<Map<String, LiveGuide>>,
    allEntries: MutableState<List<Entry>>,
    mode: MutableState<String>,
    screen: MutableState<String>,
    category: MutableState<String>,
    recentEntries: MutableState<List<Entry>>,
    favoriteEntries: MutableState<List<Entry>>,
    entries: MutableState<List<Entry>>,
    showRefreshFeedback: Boolean,
): Job? {
    if (refreshName.value.isNotEmpty() || ObtetoApi.token == null) return null
    refreshName.value = "Guía de TV"
    if (showRefreshFeedback) refreshStatus.value = "Actualizando: Guía de TV…"
    return scope.launch {
        try {
            liveGuides.value = parseLiveGuides(refresher.refreshEpg().optJSONObject("programmes"))
            allEntries.value = allEntries.value.map { item ->
                val current = liveGuides.value[item.id]?.now
                item.copy(subtitle = current?.let { "${programmeTime(it.start)}–${programmeTime(it.end)} · ${it.title}" }.orEmpty())
            }
            if (mode.value == "live") {
                entries.value = allEntries.liveEntriesFor(recentEntries, favoriteEntries, category.value)
            }
            if (showRefreshFeedback) refreshStatus.value = "Guía actualizada."
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            val message = clientFailureMessage(failure, "No se pudo actualizar la guía.")
            if (showRefreshFeedback) refreshStatus.value = message
            // The guide on screen keeps its programmes and says why they are not refreshed.
            if (screen.value == "guide") lastError.value = message
        } finally {
            refreshName.value = ""
        }
    }
}
