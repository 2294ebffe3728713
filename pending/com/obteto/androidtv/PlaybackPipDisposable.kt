package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult

private class PlaybackPipDisposable(
    private val activity: MainActivity?,
) : DisposableEffectResult {
    /**
     * Passes false to configurePlaybackPip when leaving composition; nothing happens without an
     * activity.
     */
    override fun dispose() {
        activity?.configurePlaybackPip(false)
    }
}
