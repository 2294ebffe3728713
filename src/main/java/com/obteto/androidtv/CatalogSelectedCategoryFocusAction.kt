/*
 * Moves focus to the currently selected category by finding its position in categories. That index
 * goes to catalogScreenFocusCategory together with the list state, focus requesters, coroutine
 * scope and live-focus state.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class CatalogSelectedCategoryFocusAction(
    private val categories: List<Shelf>,
    private val categoryListState: LazyListState,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusFirstLiveChannel: MutableState<Boolean>,
    private val requestedLiveChannelId: MutableState<String?>,
    private val requestedLiveCategoryId: MutableState<String?>,
    private val selectedCategory: String
) : () -> Unit {
    override fun invoke() {
        // Falls back to the first category when the selected one is not in the list
        val index = categories.indexOfFirst { it.id == selectedCategory }.coerceAtLeast(0)
        catalogScreenFocusCategory(
            categories,
            categoryListState,
            categoryFocusRequesters,
            navigationScope,
            focusFirstLiveChannel,
            requestedLiveChannelId,
            requestedLiveCategoryId,
            index
        )
    }
}
