package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Adapts a channel index into a call with the lists captured here. The index is passed on
 * unchecked, so range handling is left to focusLiveChannel.
 */
internal class CatalogLiveChannelFocusHandler(
    private val entries: List<Entry>,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: List<FocusRequester>,
    private val requestedLiveCategoryId: MutableState<String?>,
    private val focusFirstLiveChannel: MutableState<Boolean>,
    private val requestedLiveChannelId: MutableState<String?>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        focusLiveChannel(
            entries = entries,
            channelListState = channelListState,
            channelFocusRequesters = channelFocusRequesters,
            requestedLiveCategoryId = requestedLiveCategoryId,
            focusFirstLiveChannel = focusFirstLiveChannel,
            requestedLiveChannelId = requestedLiveChannelId,
            index = index
        )
    }
}
