/*
 * Binds one category to catalogScreenSelectCategory so it can serve as a no-argument click
 * handler. The category's id is read at invocation, and the live flag, callback and the three
 * live-focus state holders are passed through unchanged.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState

internal class CatalogSelectCategoryAction(
    private val category: Shelf,
    private val isLive: Boolean,
    private val onCategory: (String) -> Unit,
    private val requestedLiveCategoryId: MutableState<String?>,
    private val requestedLiveChannelId: MutableState<String?>,
    private val focusFirstLiveChannel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        catalogScreenSelectCategory(
            isLive = isLive,
            onCategory = onCategory,
            requestedLiveCategoryId = requestedLiveCategoryId,
            requestedLiveChannelId = requestedLiveChannelId,
            focusFirstLiveChannel = focusFirstLiveChannel,
            categoryId = category.id
        )
    }
}
