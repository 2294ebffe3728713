/*
 * Turns focusLiveChannel into a function of the channel index alone, so LiveChannelKeyHandler can
 * pass just an index. The entries, list state, focus requesters and three shared live-focus state
 * holders are bound once. The index is forwarded unchanged, with no range check here.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ChannelFocusRequest(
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
