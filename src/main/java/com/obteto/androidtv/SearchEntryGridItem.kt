/*
 * Grid item content that draws a poster card for the entry at an index, remembering its click
 * lambda per entry and callback.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SearchEntryGridItem(private val items: List<Entry>, private val onEntry: (Entry) -> Unit) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val entry = items[index]
        val onClick = remember(entry, onEntry) { { onEntry(entry) } }
        PosterCard(entry, onClick)
    }
}
