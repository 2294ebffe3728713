/*
 * Click callback for one channel whose effect depends on the current schedule source.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState

internal class ChannelClickAction(
    private val onChooseProgramme: (RecordingChannel) -> Unit,
    private val channel: RecordingChannel,
    private val source: MutableState<RecordingScheduleSource>,
    private val channelState: MutableState<RecordingChannel?>
) : () -> Unit {
    override fun invoke() {
        // With source GUIDE, the channel goes to onChooseProgramme. Any other source only stores
        // it in channelState.
        if (source.value == RecordingScheduleSource.GUIDE) {
            onChooseProgramme(channel)
        } else {
            channelState.value = channel
            return
        }
    }
}
