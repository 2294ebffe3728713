/*
 * Builds catalog request paths and loads the first page, and then further pages, of a movie or
 * series category. obtetoAppRequestVod cancels the previous load and increments requestId, then
 * launches the fetch. A blank id goes through openVodLoad, which fills the category and sort
 * holders before page 1 is requested. obtetoAppLoadMoreVod appends later pages and reads the same
 * requestId, so a newer first-page request makes older replies of both kinds be dropped. The two
 * functions share page, pageCount, items and the load-more flags.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A page of a movie or series category, sorted, and filtered by the catalog's search text. */
internal fun vodPath(kind: String, categoryId: String, sort: String, query: String, page: Int): String {
    // URLEncoder does form encoding, so a space becomes "+", for example "a b" becomes "a+b".
    val encode = { value: String -> URLEncoder.encode(value, "UTF-8") }
    // The search text is added only when it is not blank, and it is trimmed first: "  x " gives
    // "&q=x".
    return "/api/app/vod?kind=${encode(kind)}&page=$page&categoryId=${encode(categoryId)}&sort=${encode(sort)}" +
        if (query.isBlank()) "" else "&q=${encode(query.trim())}"
}

/**
 * Shows the category id of the movie or series catalog in mode (its first page). A blank id opens
 * the catalog: the recent-sorted preview shows first and picks the category. A newer request or a
 * changed session drops the reply of an older one.
 */
internal fun obtetoAppRequestVod(
    id: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    page: MutableIntState,
    items: MutableState<List<Entry>>,
    loadingMore: MutableState<Boolean>,
    error: MutableState<String>,
    selected: MutableState<String>,
    query: MutableState<String>,
    categories: MutableState<List<Shelf>>,
    pageCount: MutableIntState,
    attemptedLoadMorePage: MutableIntState,
    totalCount: MutableIntState,
    loadMoreError: MutableState<String>,
    requestId: MutableIntState,
    mode: MutableState<String>,
    screen: MutableState<String>,
    catalogLoadJob: MutableState<Job?>,
    vodCategoriesKind: MutableState<String>,
    vodCategorySort: MutableState<Map<String, String>>,
    sort: MutableState<String>,
    recentEntries: MutableState<List<Entry>>,
    favoriteEntries: MutableState<List<Entry>>,
): Job {
    // Kind and session are captured at call time so the reply can be checked against them later.
    val kind = mode.value
    val session = ObtetoApi.token.orEmpty()
    // The cancelled load rethrows its CancellationException, so it changes no state in its catch
    // branch.
    catalogLoadJob.value?.cancel()
    // Each call takes a new generation. If the counter goes from 4 to 5, a coroutine still holding
    // 4 discards its reply and leaves loading to the newer call.
    val generation = ++requestId.intValue
    val activeCategoryId = Ref.ObjectRef<String>().apply { element = id }
    // Sorts are stored per "kind:id", such as "movies:12". A missing entry gives "".
    val activeSort = Ref.ObjectRef<String>().apply { element = vodCategorySort.value["$kind:$id"].orEmpty() }
    // This flag is read in the failure branch to decide whether the titles on screen are kept.
    val showingSnapshot = Ref.BooleanRef()
    loading.value = true
    error.value = ""
    loadingMore.value = false
    loadMoreError.value = ""
    attemptedLoadMorePage.intValue = 0
    // With a blank id the selection is left for the open path to choose.
    if (id.isNotBlank()) selected.value = id
    return scope.launch {
        try {
            if (id.isBlank()) {
                openVodLoad(
                    kind, session, generation, screen.value, showingSnapshot, requestId, screen, activeCategoryId,
                    activeSort, false, categories, vodCategoriesKind, selected, sort, pageCount, totalCount,
                    recentEntries, favoriteEntries, items, loading,
                )
                // A category that is still null or blank after the open path falls back to "all".
                activeCategoryId.element = activeCategoryId.element.orEmpty().ifBlank { "all" }
                if (activeSort.element.isNullOrBlank()) {
                    // The sort is looked up again under the resolved category, because the first
                    // lookup used the blank id.
                    activeSort.element = vodCategorySort.value["$kind:${activeCategoryId.element}"].orEmpty()
                }
            }
            val category = activeCategoryId.element
            // The "viewed" and "favorites" categories make no request. showFirstPage gets an empty
            // object and the current categories.
            val local = category == "viewed" || category == "favorites"
            val result = if (local) JSONObject() else {
                ObtetoApi.catalog(vodPath(kind, category, activeSort.element, query.value, 1), session)
            }
            // A reply is dropped if a newer request started or the session changed while it was
            // loading.
            if (generation != requestId.intValue || session != ObtetoApi.token) return@launch
            showFirstPage(
                kind, activeCategoryId, activeSort, local, categories, vodCategoriesKind, selected, sort, pageCount,
                totalCount, recentEntries, favoriteEntries, items, result,
                if (local) categories.value else readShelves(result),
            )
            // The page is set to 1 only after the first page is shown, so the next load-more asks
            // for page 2.
            page.intValue = 1
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Only the latest request reports its failure.
            if (generation == requestId.intValue) {
                error.value = clientFailureMessage(failure, "No se pudo cargar el catálogo.")
                // A preview already on screen stays; otherwise the failed category shows no titles.
                if (!showingSnapshot.element) items.value = emptyList()
            }
        } finally {
            // A superseded request leaves the loading flag to the newer one.
            if (generation == requestId.intValue) loading.value = false
        }
    }.also { catalogLoadJob.value = it }
}

/** Appends the next page of the category shown; a failure keeps its text until a retry. */
internal fun obtetoAppLoadMoreVod(
    scope: CoroutineScope,
    mode: MutableState<String>,
    selected: MutableState<String>,
    sort: MutableState<String>,
    query: MutableState<String>,
    page: MutableIntState,
    pageCount: MutableIntState,
    items: MutableState<List<Entry>>,
    loadingMore: MutableState<Boolean>,
    attemptedLoadMorePage: MutableIntState,
    loadMoreError: MutableState<String>,
    requestId: MutableIntState,
) {
    // This returns when a page is already loading or the last page is reached, for example page 3
    // of a pageCount of 3.
    if (loadingMore.value || page.intValue >= pageCount.intValue) return
    // The generation is read but not incremented, so a first-page request started in the meantime
    // invalidates this append.
    val generation = requestId.intValue
    val next = page.intValue + 1
    attemptedLoadMorePage.intValue = next
    loadingMore.value = true
    loadMoreError.value = ""
    scope.launch {
        try {
            val result = ObtetoApi.catalog(vodPath(mode.value, selected.value, sort.value, query.value, next), ObtetoApi.token)
            if (generation != requestId.intValue) return@launch
            val known = items.value.map(::entryKey).toSet()
            // Entries already shown are skipped by entryKey, so a title that appears again on the
            // next page is not listed twice.
            items.value = items.value + vodEntries(result).filterNot { entryKey(it) in known }
            page.intValue = next
            // The page count comes from the reply. If the reply has none, the old count stays.
            pageCount.intValue = result.optInt("pageCount", pageCount.intValue)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (generation == requestId.intValue) {
                loadMoreError.value = clientFailureMessage(failure, "No se pudo cargar la página $next.")
            }
        } finally {
            if (generation == requestId.intValue) loadingMore.value = false
        }
    }
}
