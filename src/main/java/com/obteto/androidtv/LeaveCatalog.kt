package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Leaves a catalog for home. Leaving live TV stops its playback and drops a channel switch or a
 * switch to full screen still under way; a movie or series page still loading is cancelled. The
 * selected channel stays: home shows it as the last one.
 */
internal fun leaveCatalog(
    mode: MutableState<String>,
    fullscreenTransitionJob: MutableState<Job?>,
    channelSwitchGeneration: MutableIntState,
    channelSwitchJob: MutableState<Job?>,
    playbackUrl: MutableState<String?>,
    selectedLiveChannel: MutableState<Entry?>,
    screen: MutableState<String>,
    vodCatalogJob: MutableState<Job?>,
) {
    if (mode.value == "live") {
        fullscreenTransitionJob.value?.cancel()
        fullscreenTransitionJob.value = null
        channelSwitchGeneration.intValue++
        channelSwitchJob.value?.cancel()
        channelSwitchJob.value = null
        playbackUrl.value = null
    }
    vodCatalogJob.value?.cancel()
    vodCatalogJob.value = null
    screen.value = "home"
}
