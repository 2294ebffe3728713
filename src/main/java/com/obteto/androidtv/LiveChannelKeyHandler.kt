/*
 * Handles key events for one row of the live channel list by delegating to handleLiveListKey and
 * returning its Boolean. Each event builds a fresh ChannelFocusRequest for moving between channels
 * and a CategoryFocusAction for moving to the selected category. Both receive the same
 * MutableState holders, so either path reads and writes one shared set of live-focus state.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

internal class LiveChannelKeyHandler(
    private val index: Int,
    private val entries: List<Entry>,
    private val requestedLiveChannelId: MutableState<String?>,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: List<FocusRequester>,
    private val requestedLiveCategoryId: MutableState<String?>,
    private val focusFirstLiveChannel: MutableState<Boolean>,
    private val categories: List<Shelf>,
    private val selectedCategory: String,
    private val categoryListState: LazyListState,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope
) : (KeyEvent) -> Boolean {
    /**
     * currentIndex is what pendingChannelIndex derives from entries, requestedLiveChannelId and
     * this row's index, not index itself. itemCount is entries.size, so an empty list gives 0.
     */
    override fun invoke(event: KeyEvent): Boolean = handleLiveListKey(
        event = event,
        currentIndex = pendingChannelIndex(entries, requestedLiveChannelId, index),
        itemCount = entries.size,
        onFocusChannel = ChannelFocusRequest(
            entries = entries,
            channelListState = channelListState,
            channelFocusRequesters = channelFocusRequesters,
            requestedLiveCategoryId = requestedLiveCategoryId,
            focusFirstLiveChannel = focusFirstLiveChannel,
            requestedLiveChannelId = requestedLiveChannelId
        ),
        onFocusCategory = CategoryFocusAction(
            categories = categories,
            selectedCategory = selectedCategory,
            categoryListState = categoryListState,
            categoryFocusRequesters = categoryFocusRequesters,
            navigationScope = navigationScope,
            focusFirstLiveChannel = focusFirstLiveChannel,
            requestedLiveChannelId = requestedLiveChannelId,
            requestedLiveCategoryId = requestedLiveCategoryId
        )
    )
}
