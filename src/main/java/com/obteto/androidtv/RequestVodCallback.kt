package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Bundles every state holder the VOD request needs so it can be passed as a no-argument callback.
 * Arguments are forwarded by position, and many share a type (Boolean, String, Int states), so a
 * reordering here or in obtetoAppRequestVod still compiles but wires the wrong state.
 */
internal class RequestVodCallback(
    private val id: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val page: MutableIntState,
    private val items: MutableState<List<Entry>>,
    private val loadingMore: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val selected: MutableState<String>,
    private val query: MutableState<String>,
    private val categories: MutableState<List<Shelf>>,
    private val pageCount: MutableIntState,
    private val attemptedLoadMorePage: MutableIntState,
    private val totalCount: MutableIntState,
    private val loadMoreError: MutableState<String>,
    private val requestId: MutableIntState,
    private val mode: MutableState<String>,
    private val screen: MutableState<String>,
    private val catalogLoadJob: MutableState<Job?>,
    private val vodCategoriesKind: MutableState<String>,
    private val vodCategorySort: MutableState<Map<String, String>>,
    private val sort: MutableState<String>,
    private val recentEntries: MutableState<List<Entry>>,
    private val favoriteEntries: MutableState<List<Entry>>,
) : Function0<Any> {
    override fun invoke(): Any {
        // The state holders themselves are passed, not their values, so each call sees the values
        // current at call time.
        return obtetoAppRequestVod(id, scope, loading, page, items, loadingMore, error, selected, query, categories, pageCount, attemptedLoadMorePage, totalCount, loadMoreError, requestId, mode, screen, catalogLoadJob, vodCategoriesKind, vodCategorySort, sort, recentEntries, favoriteEntries)
    }
}
