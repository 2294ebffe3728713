/*
 * Packages the eight state holders needed to leave the catalog into a function object with no
 * arguments, so the exit can be passed around as a plain () -> Unit callback.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class LeaveCatalogAction(
    private val mode: MutableState<String>,
    private val fullscreenTransitionJob: MutableState<Job?>,
    private val channelSwitchGeneration: MutableIntState,
    private val channelSwitchJob: MutableState<Job?>,
    private val playbackUrl: MutableState<String?>,
    private val selectedLiveChannel: MutableState<Entry?>,
    private val screen: MutableState<String>,
    private val vodCatalogJob: MutableState<Job?>,
) : () -> Unit {
    /**
     * Each invocation passes the same captured holders to leaveCatalog. They are shared
     * MutableState references, not copies, so any change leaveCatalog makes to them is seen by all
     * other code holding them.
     */
    override fun invoke() {
        leaveCatalog(
            mode = mode,
            fullscreenTransitionJob = fullscreenTransitionJob,
            channelSwitchGeneration = channelSwitchGeneration,
            channelSwitchJob = channelSwitchJob,
            playbackUrl = playbackUrl,
            selectedLiveChannel = selectedLiveChannel,
            screen = screen,
            vodCatalogJob = vodCatalogJob,
        )
    }
}
