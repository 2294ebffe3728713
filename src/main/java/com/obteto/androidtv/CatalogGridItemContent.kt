/*
 * Renders one cell of a lazy catalog grid as a poster card and wires its click and key handling.
 * The cell's entry comes from items by index. Its position in the full entries list is then found
 * by key, and that position selects the poster focus requester and is passed to both the open
 * action and the key handler. Both handlers are wrapped in remember, so they are rebuilt only when
 * one of their listed inputs changes. The three live-channel MutableState holders are passed
 * straight to the key handler, so any state it writes is seen by every other holder of the same
 * objects.
 */
package com.obteto.androidtv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles everything a grid cell needs, so that the per-item content can be one object; invoke
 * receives the item scope and the index into items.
 */
internal class CatalogGridItemContent(
    private val items: List<Entry>,
    private val entries: List<Entry>,
    private val posterFocusRequesters: List<FocusRequester>,
    private val isMobileApp: Boolean,
    private val posterColumns: Int,
    private val vodGridState: LazyGridState,
    private val navigationScope: CoroutineScope,
    private val page: Int,
    private val pageCount: Int,
    private val loadingMore: Boolean,
    private val loadMoreError: String,
    private val onRetryLoadMore: () -> Unit,
    private val onLoadMore: () -> Unit,
    private val categories: List<Shelf>,
    private val categoryListState: LazyListState,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val selectedCategory: String,
    private val onPosterOpen: (Entry, CatalogReturnPosition) -> Unit,
    private val onEntry: (Entry) -> Unit,
    private val mobileMosaic: Boolean,
    private val searchFocusRequester: FocusRequester,
    private val focusFirstLiveChannel: MutableState<Boolean>,
    private val requestedLiveChannelId: MutableState<String?>,
    private val requestedLiveCategoryId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index points into items, while entries is a separate list, so the two positions for
        // the same entry can differ.
        val entry = items[index]
        // Position of this entry in the full list, used to pick its focus requester.
        val focusIndex = entries.indexOfFirst { entryKey(it) == entryKey(entry) }
        // The full-width box top-centers the card within the cell.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            PosterCard(
                entry = entry,
                onClick = remember(onPosterOpen, entry, focusIndex, vodGridState, onEntry) {
                    CatalogPosterOpenAction(onPosterOpen, entry, focusIndex, vodGridState, onEntry)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(posterFocusRequesters[focusIndex])
                    .onPreviewKeyEvent(
                        remember(
                            isMobileApp,
                            focusIndex,
                            posterColumns,
                            entries,
                            vodGridState,
                            posterFocusRequesters,
                            navigationScope,
                            page,
                            pageCount,
                            loadingMore,
                            loadMoreError,
                            onRetryLoadMore,
                            onLoadMore,
                            categories,
                            categoryListState,
                            categoryFocusRequesters,
                            selectedCategory,
                        ) {
                            // The handler gets focusIndex as its index, so any position it works
                            // with is within entries, not within items.
                            CatalogPosterKeyHandler(
                                isMobileApp = isMobileApp,
                                index = focusIndex,
                                posterColumns = posterColumns,
                                entries = entries,
                                page = page,
                                pageCount = pageCount,
                                loadingMore = loadingMore,
                                loadMoreError = loadMoreError,
                                onRetryLoadMore = onRetryLoadMore,
                                onLoadMore = onLoadMore,
                                categories = categories,
                                searchFocusRequester = searchFocusRequester,
                                vodGridState = vodGridState,
                                posterFocusRequesters = posterFocusRequesters,
                                navigationScope = navigationScope,
                                selectedCategory = selectedCategory,
                                categoryListState = categoryListState,
                                categoryFocusRequesters = categoryFocusRequesters,
                                focusFirstLiveChannelState = focusFirstLiveChannel,
                                requestedLiveChannelIdState = requestedLiveChannelId,
                                requestedLiveCategoryIdState = requestedLiveCategoryId,
                            )
                        },
                    ),
                preferPreview = true,
                showTitle = mobileMosaic,
            )
        }
    }
}
