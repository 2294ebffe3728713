/*
 * Disposal cleanup for a playback effect's stop handler and its progress.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult

internal class PlaybackStopDisposable(
    private val activity: MainActivity?,
    private val stopPlayback: () -> Unit,
    private val flushProgress: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves any other stop handler untouched; progress is flushed either
        // way.
        if (activity?.appStopHandler === stopPlayback) {
            activity.appStopHandler = null
        }
        flushProgress()
    }
}
