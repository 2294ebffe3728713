/*
 * Handles D-pad key presses for one poster in the catalog grid. It works out which poster, search
 * field or category should take focus next, and can trigger loading the next page. Poster moves go
 * through catalogFocusPoster and category moves through catalogScreenFocusCategory. Returning true
 * consumes the event. Returning false lets the default focus handling run.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class CatalogPosterKeyHandler(
    private val isMobileApp: Boolean,
    private val index: Int,
    private val posterColumns: Int,
    private val entries: List<Entry>,
    private val page: Int,
    private val pageCount: Int,
    private val loadingMore: Boolean,
    private val loadMoreError: String,
    private val onRetryLoadMore: () -> Unit,
    private val onLoadMore: () -> Unit,
    private val categories: List<Shelf>,
    private val searchFocusRequester: FocusRequester,
    private val vodGridState: LazyGridState,
    private val posterFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val selectedCategory: String,
    private val categoryListState: LazyListState,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val focusFirstLiveChannelState: MutableState<Boolean>,
    private val requestedLiveChannelIdState: MutableState<String?>,
    private val requestedLiveCategoryIdState: MutableState<String?>
) : (KeyEvent) -> Boolean {
        override fun invoke(keyEvent: KeyEvent): Boolean {
            // Only KeyDown events on non-mobile builds are handled. KeyUp and keys without a
            // branch fall through to the false return at the end.
            if (!isMobileApp && keyEvent.type == KeyEventType.KeyDown) {
                when (keyEvent.key) {
                    Key.DirectionDown -> {
                        // Worked example: with 5 columns and 12 entries, lastIndex is 11. From
                        // index 7 this gives min(12, 11) = 11, so a short last row still receives
                        // focus.
                        val belowIndex = (index + posterColumns).coerceAtMost(entries.lastIndex)
                        when {
                            // Compares row numbers. Index 7 is in row 1 and lastIndex 11 is in row
                            // 2, so focus moves down. Index 10 is already in row 2, so the paging
                            // branch is used instead.
                            index / posterColumns < entries.lastIndex / posterColumns -> {
                                catalogFocusPoster(
                                    entries = entries,
                                    gridState = vodGridState,
                                    posterFocusRequesters = posterFocusRequesters,
                                    scope = navigationScope,
                                    targetIndex = belowIndex
                                )
                            }
                            // On the last row, fetch the next page (or retry a failed fetch)
                            page < pageCount && !loadingMore -> {
                                if (loadMoreError.isBlank()) onLoadMore() else onRetryLoadMore()
                            }
                        }
                        // The key is consumed even when no branch applied, such as on the last
                        // page or while a load is running. Focus therefore stays in the grid.
                        return true
                    }
                    Key.DirectionUp -> {
                        // The first row is indexes 0 to posterColumns - 1. Anything past that
                        // moves up one full row.
                        if (index >= posterColumns) {
                            catalogFocusPoster(
                                entries = entries,
                                gridState = vodGridState,
                                posterFocusRequesters = posterFocusRequesters,
                                scope = navigationScope,
                                targetIndex = index - posterColumns
                            )
                        } else if (categories.isNotEmpty()) {
                            // From the first row, focus jumps to the search field, but only when
                            // the categories list is non-empty.
                            searchFocusRequester.requestFocus()
                        } else {
                            // With no categories there is no target, so the event is left
                            // unhandled.
                            return false
                        }
                        return true
                    }
                    Key.DirectionLeft -> {
                        // A zero remainder means the poster is in the first column. With 5
                        // columns, index 5 goes to the category list instead of moving left.
                        if (index % posterColumns > 0) {
                            catalogFocusPoster(
                                entries = entries,
                                gridState = vodGridState,
                                posterFocusRequesters = posterFocusRequesters,
                                scope = navigationScope,
                                targetIndex = index - 1
                            )
                        } else {
                            // Focus moves to the currently selected category. If selectedCategory
                            // matches no id, indexOfFirst returns -1, which is coerced to 0, the
                            // first category.
                            catalogScreenFocusCategory(
                                categories = categories,
                                categoryListState = categoryListState,
                                categoryFocusRequesters = categoryFocusRequesters,
                                navigationScope = navigationScope,
                                focusFirstLiveChannel = focusFirstLiveChannelState,
                                requestedLiveChannelId = requestedLiveChannelIdState,
                                requestedLiveCategoryId = requestedLiveCategoryIdState,
                                index = categories.indexOfFirst { category ->
                                    category.id == selectedCategory
                                }.coerceAtLeast(0)
                            )
                        }
                        return true
                    }
                    Key.DirectionRight -> {
                        // The last column has remainder posterColumns - 1. With 5 columns, index 9
                        // has remainder 4, so no move happens, but the key is still consumed.
                        if (index % posterColumns < posterColumns - 1) {
                            catalogFocusPoster(
                                entries = entries,
                                gridState = vodGridState,
                                posterFocusRequesters = posterFocusRequesters,
                                scope = navigationScope,
                                targetIndex = index + 1
                            )
                        }
                        return true
                    }
                }
            }
            return false
        }
    }
