/*
 * Renders one row of a lazy catalog list. It looks up the entry by index and reads its current
 * favorite state from isFavorite. CatalogListItem then gets open and favorite actions bound to
 * that entry, and the row is always marked unselected.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CatalogListItemContent(
    private val items: List<Entry>,
    private val isFavorite: (Entry) -> Boolean,
    private val onEntry: (Entry) -> Unit,
    private val onFavorite: (Entry) -> Unit,
) {
    @Composable
    operator fun invoke(listItemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        val favorite = isFavorite(entry)
        // Each action is remembered per callback and entry, so the row's handlers keep their
        // identity across recompositions.
        val onClick = remember(onEntry, entry) { EntryClickAction(onEntry, entry) }
        val onFavoriteClick = remember(onFavorite, entry) { EntryFavoriteAction(onFavorite, entry) }
        CatalogListItem(
            entry = entry,
            selected = false,
            favorite = favorite,
            onOpen = onClick,
            onFavoriteToggle = onFavoriteClick,
        )
    }
}
