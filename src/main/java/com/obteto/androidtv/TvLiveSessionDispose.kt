/*
 * Closes the live playback session on disposal; a null session is skipped.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult

internal class TvLiveSessionDispose(
    private val session: TvLivePlaybackSession?
) : DisposableEffectResult {
    override fun dispose() {
        session?.close()
    }
}
