/*
 * Visible only within this file, it binds one category to catalogScreenSelectCategory as a
 * no-argument action. Invoking it passes the bound category's id, the live flag, the onCategory
 * callback and the three live-focus state holders.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState

private class CatalogSelectCategoryListAction(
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
