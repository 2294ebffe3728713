/*
 * On effect disposal, cancels the heartbeat job, then releases the ticket and session through
 * PlaybackStops only when both are present.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

internal class PlaybackConnectionDisposable(
    private val heartbeat: Job?,
    private val ticket: String?,
    private val session: String?,
) : DisposableEffectResult {
    override fun dispose() {
        heartbeat?.cancel()
        if (ticket != null && session != null) {
            PlaybackStops.release(ticket, session)
        }
    }
}
