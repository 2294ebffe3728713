package com.obteto.androidtv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Renders one channel row of a lazy list from an index into items.
 */
private class ChannelItemContent(
    private val items: List<RecordingChannel>,
    private val onChooseProgramme: (RecordingChannel) -> Unit,
    private val source: MutableState<RecordingScheduleSource>,
    private val channelState: MutableState<RecordingChannel?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        ActionButton(
            text = channel.name,
            onClick = remember(onChooseProgramme, channel) {
                ChannelClickAction(onChooseProgramme, channel, source, channelState)
            },
            modifier = Modifier.fillMaxWidth(),
            fontSize = 13
        )
    }
}
