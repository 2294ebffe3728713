/*
 * Opens a poster. It first captures a CatalogReturnPosition from the entry key, its index and the
 * grid's first visible item and scroll offset. It then passes the entry to onPosterOpen, and only
 * afterwards calls onEntry.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class CatalogPosterOpenAction(
    private val onPosterOpen: (Entry, CatalogReturnPosition) -> Unit,
    private val entry: Entry,
    private val index: Int,
    private val vodGridState: LazyGridState,
    private val onEntry: (Entry) -> Unit
) : () -> Unit {
        override fun invoke() {
            onPosterOpen(
                entry,
                CatalogReturnPosition(
                    key = entryKey(entry),
                    itemIndex = index,
                    firstVisibleIndex = vodGridState.firstVisibleItemIndex,
                    scrollOffset = vodGridState.firstVisibleItemScrollOffset
                )
            )
            onEntry(entry)
        }
    }
