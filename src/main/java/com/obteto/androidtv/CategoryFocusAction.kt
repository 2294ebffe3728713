/*
 * Looks up the selected category's position by id and passes it to catalogScreenFocusCategory,
 * along with the category list, its scroll state, its focus requesters and the three shared
 * live-focus state holders. Every input is captured when the object is built. The lists and the
 * selection therefore stay fixed, while the MutableState holders stay shared with the other
 * actions that hold them.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class CategoryFocusAction(
    private val categories: List<Shelf>,
    private val selectedCategory: String,
    private val categoryListState: LazyListState,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusFirstLiveChannel: MutableState<Boolean>,
    private val requestedLiveChannelId: MutableState<String?>,
    private val requestedLiveCategoryId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // indexOfFirst returns the first shelf whose id equals selectedCategory, so a match in the
        // third shelf gives 2 and no match gives -1.
        val index = categories.indexOfFirst { it.id == selectedCategory }
        // Falls back to the first category when the selected one is not in the list
        catalogScreenFocusCategory(
            categories = categories,
            categoryListState = categoryListState,
            categoryFocusRequesters = categoryFocusRequesters,
            navigationScope = navigationScope,
            focusFirstLiveChannel = focusFirstLiveChannel,
            requestedLiveChannelId = requestedLiveChannelId,
            requestedLiveCategoryId = requestedLiveCategoryId,
            index = index.coerceAtLeast(0)
        )
    }
}
