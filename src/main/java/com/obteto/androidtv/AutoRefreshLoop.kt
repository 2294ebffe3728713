/*
 * Runs a background refresh schedule for one login session, where proof is the session token the
 * caller holds. Each pass reads the token, sleeps until the earlier of the lists due time and the
 * guide due time, reads the token again, then runs a lists refresh if due and a guide refresh if
 * enabled and due, in that order. The Ref holders nextGuide and failedListsAt belong to the caller
 * and are updated here, so the schedule persists across passes and is visible outside. The
 * function returns once ObtetoApi.token differs from proof, for example after logoutAction sets it
 * to null.
 */
package com.obteto.androidtv

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import org.json.JSONObject

/** Periodically refreshes the lists and the program guide while the session token stays unchanged. */
internal suspend fun autoRefreshLoop(
    proof: String,
    nextGuide: Ref.LongRef,
    failedListsAt: Ref.LongRef,
    intervalMs: Long,
    preferences: SharedPreferences,
    listsKey: String,
    autoRefreshListsState: MutableState<Boolean>,
    userKey: String,
    scope: CoroutineScope,
    refreshNamesState: MutableState<String>,
    errorState: MutableState<String>,
    statusState: MutableState<String>,
    failuresState: MutableState<Set<String>>,
    snapshotRefresher: CatalogRefresher<JSONObject>,
    liveGuidesState: MutableState<Map<String, LiveGuide>>,
    allEntriesState: MutableState<List<Entry>>,
    guideChannelState: MutableState<Entry?>,
    liveChannelState: MutableState<Entry?>,
    modeState: MutableState<String>,
    screenState: MutableState<String>,
    categoriesState: MutableState<List<Shelf>>,
    categoryState: MutableState<String>,
    recentState: MutableState<List<Entry>>,
    favoritesState: MutableState<List<Entry>>,
    entriesState: MutableState<List<Entry>>,
    versionsState: MutableState<Map<String, String>>,
    artworkState: MutableState<ArtworkRevisions>,
    releaseState: MutableIntState,
    detailState: MutableState<JSONObject?>,
    selectedEpisodeState: MutableState<Entry?>,
    catalogJobState: MutableState<Job?>,
    catalogIdentity: MutableIntState,
    loadingState: MutableState<Boolean>,
    returnState: MutableState<VodCatalogReturn?>,
    scrollState: MutableState<CatalogReturnPosition?>,
    titleState: MutableState<String>,
    pageState: MutableIntState,
    pageCountState: MutableIntState,
    totalState: MutableIntState,
    loadingMoreState: MutableState<Boolean>,
    attemptedPageState: MutableIntState,
    loadMoreErrorState: MutableState<String>,
    sortsState: MutableState<Map<String, String>>,
    categoryKindState: MutableState<String>,
    movieSearchState: MutableState<String>,
    seriesSearchState: MutableState<String>,
    sortState: MutableState<String>,
    expiryState: MutableState<String>,
    sessionState: MutableState<String>,
    autoRefreshEpgState: MutableState<Boolean>,
) {
    // The loop leaves only through the token checks below, or through coroutine cancellation,
    // which delay and join raise as CancellationException.
    while (true) {
        val sessionAtStart = ObtetoApi.token
        // A new login or a logout changes the token, so a loop started for an older session stops
        // here before it schedules anything.
        if (sessionAtStart != proof) return
        // One timestamp feeds both due-time checks, so they are judged at the same instant.
        val now = System.currentTimeMillis()
        // Sleeps until whichever refresh is due first. With lists due in 2 minutes and the guide
        // in 10, it wakes after 2 minutes. A guide refresh that is switched off is never due.
        val wakeAt = minOf(
            listsDueAt(
                preferences,
                listsKey,
                intervalMs,
                failedListsAt,
                autoRefreshListsState,
                now,
            ),
            if (autoRefreshEpgState.value) nextGuide.element else Long.MAX_VALUE,
        )
        // An overdue refresh gives a negative gap, so it is clamped to zero and runs at once. For
        // example, a due time 5,000 ms in the past gives delay(0).
        delay((wakeAt - now).coerceAtLeast(0L))
        // The sleep can last a whole interval, so the session is checked again before any refresh
        // starts.
        if (ObtetoApi.token != proof) return

        // Due times are read again after waking, because the guide may be the one that woke the
        // loop, or the lists settings may have changed during the sleep.
        val checkedAt = System.currentTimeMillis()
        if (
            checkedAt >= listsDueAt(
                preferences,
                listsKey,
                intervalMs,
                failedListsAt,
                autoRefreshListsState,
                checkedAt,
            )
        ) {
            // Every list and catalog state holder is passed to the lists refresh. A null result
            // means the refresh did not start.
            val job = obtetoAppRefreshLists(
                userKey = userKey,
                scope = scope,
                refreshName = refreshNamesState,
                lastError = errorState,
                refreshStatus = statusState,
                refreshFailures = failuresState,
                refresher = snapshotRefresher,
                preferences = preferences,
                liveGuides = liveGuidesState,
                allEntries = allEntriesState,
                guideChannel = guideChannelState,
                selectedLiveChannel = liveChannelState,
                mode = modeState,
                screen = screenState,
                categories = categoriesState,
                category = categoryState,
                recentEntries = recentState,
                favoriteEntries = favoritesState,
                entries = entriesState,
                versions = versionsState,
                catalogArtworkVersions = artworkState,
                homeReleaseRefreshKey = releaseState,
                vodDetail = detailState,
                selectedEpisode = selectedEpisodeState,
                catalogLoadJob = catalogJobState,
                catalogLoadIdentity = catalogIdentity,
                vodLoading = loadingState,
                catalogReturn = returnState,
                pendingVodReturnPosition = scrollState,
                title = titleState,
                page = pageState,
                pageCount = pageCountState,
                totalCount = totalState,
                loadingMore = loadingMoreState,
                attemptedLoadMorePage = attemptedPageState,
                loadMoreError = loadMoreErrorState,
                vodCategorySort = sortsState,
                vodCategoriesKind = categoryKindState,
                movieSearchQuery = movieSearchState,
                seriesSearchQuery = seriesSearchState,
                sort = sortState,
                accountExpiryDate = expiryState,
                validatedSession = sessionState,
                overlayCatalogLoading = true,
            )
            // Waiting here keeps the lists and guide refreshes from overlapping, and the retry
            // time is counted from when the refresh ends. A refresh ending at time T sets the next
            // attempt to T + 300,000 ms.
            job?.join()
            // A refresh that could not start is retried sooner than a finished one.
            failedListsAt.element = System.currentTimeMillis() + if (job == null) 60_000L else 300_000L
        }
        // The toggle and the clock are read again because the lists refresh may have taken long
        // enough to make the guide due.
        if (autoRefreshEpgState.value && System.currentTimeMillis() >= nextGuide.element) {
            val guideJob = obtetoAppRefreshEpg(
                scope = scope,
                refreshName = refreshNamesState,
                refreshStatus = statusState,
                lastError = errorState,
                refresher = snapshotRefresher,
                liveGuides = liveGuidesState,
                allEntries = allEntriesState,
                mode = modeState,
                screen = screenState,
                category = categoryState,
                recentEntries = recentState,
                favoriteEntries = favoritesState,
                entries = entriesState,
                showRefreshFeedback = true,
            )
            // The next guide time is counted from when this refresh ends, not from when it was
            // due.
            guideJob?.join()
            // This also runs when guideJob is null. With intervalMs of 600,000 and a refresh
            // ending at T, the next guide refresh is due at T + 600,000.
            nextGuide.element = System.currentTimeMillis() + intervalMs
        }
    }
}
