package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders the list row at an index; rows are never marked selected here.
 */
internal class CatalogListItemContent(
    private val items: List<Entry>,
    private val isFavorite: (Entry) -> Boolean,
    private val onEntry: (Entry) -> Unit,
    private val onFavorite: (Entry) -> Unit,
) {
    @Composable
    operator fun invoke(listItemScope: LazyItemScope, index: Int) {
        val with = items[index]
        val favorite = isFavorite(with)
        // Reuses the same click action across recompositions until the callback or entry changes.
        val onClick = remember(onEntry, with) { EntryClickAction(onEntry, with) }
        val onFavoriteClick = remember(onFavorite, with) { EntryFavoriteAction(onFavorite, with) }
        CatalogListItem(
            entry = with,
            selected = false,
            favorite = favorite,
            onOpen = onClick,
            onFavoriteToggle = onFavoriteClick,
        )
    }
}
