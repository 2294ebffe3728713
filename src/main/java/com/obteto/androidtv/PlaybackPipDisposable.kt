/*
 * Disposal cleanup that calls configurePlaybackPip(false) on the activity, doing nothing when it
 * is null.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult

internal class PlaybackPipDisposable(
    private val activity: MainActivity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.configurePlaybackPip(false)
    }
}
