/*
 * Handles the Down key for the live catalog on non-mobile layouts. It finds the selected
 * category's position and hands focus off to catalogScreenFocusCategory, consuming the event.
 * Other keys, key-up events, mobile layouts, non-live catalogs and empty category lists fall
 * through unconsumed.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope

internal class CatalogScreenCategoryKeyHandler(
    private val isLive: Boolean,
    private val isMobileApp: Boolean,
    private val categories: List<Shelf>,
    private val selectedCategory: String,
    private val categoryListState: LazyListState,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusFirstLiveChannelState: MutableState<Boolean>,
    private val requestedLiveChannelIdState: MutableState<String?>,
    private val requestedLiveCategoryIdState: MutableState<String?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is acted on, so the matching KeyUp of the same press still returns false.
        if (isLive && !isMobileApp && categories.isNotEmpty() && event.type == KeyEventType.KeyDown) {
            if (event.key == Key.DirectionDown) {
                // If selectedCategory matches no shelf id, indexOfFirst gives -1, which is clamped
                // to 0 so the first category is targeted.
                val currentCategoryIndex = categories.indexOfFirst { it.id == selectedCategory }.coerceAtLeast(0)
                catalogScreenFocusCategory(categories, categoryListState, categoryFocusRequesters, navigationScope, focusFirstLiveChannelState, requestedLiveChannelIdState, requestedLiveCategoryIdState, currentCategoryIndex)
                return true
            }
        }
        return false
    }
}
