/*
 * Releases inline playback when its Compose effect ends: it cancels any pending retry, then hands
 * the view back to a shared session, or, without one, unbinds the view and ends the player itself.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job

internal class InlinePlaybackDisposable(
    private val sharedSession: TvLivePlaybackSession?,
    private val player: Player,
    private val inlineViewHolder: Array<PlayerView?>,
    private val retryJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        retryJob.value?.cancel()
        // Only a player this disposable owns (no shared session) is stopped before its view is
        // unbound and released after it.
        if (sharedSession == null) player.stop()
        inlineViewHolder[0]?.let { view ->
            if (sharedSession != null) sharedSession.detach(view) else view.player = null
        }
        inlineViewHolder[0] = null
        if (sharedSession == null) player.release()
    }
}
