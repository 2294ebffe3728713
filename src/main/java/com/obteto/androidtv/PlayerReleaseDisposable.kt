/*
 * Disposal cleanup for a player effect: removes its listener, cancels any pending retry, and
 * unbinds the view from the player, through the shared session's detach when one exists.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job

internal class PlayerReleaseDisposable(
    private val player: Player,
    private val listener: Player.Listener,
    private val sharedSession: TvLivePlaybackSession?,
    private val retryJob: MutableState<Job?>,
    private val playerViewRef: MutableState<PlayerView?>,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        retryJob.value?.cancel()
        // Without a shared session the player belongs to this effect, so it is stopped first and
        // released last.
        if (sharedSession == null) {
            player.stop()
        }
        playerViewRef.value?.let { playerView ->
            sharedSession?.detach(playerView) ?: run { playerView.player = null }
        }
        if (sharedSession == null) {
            player.release()
        }
    }
}
