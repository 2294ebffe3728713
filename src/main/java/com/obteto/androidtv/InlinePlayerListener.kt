/*
 * Turns player callbacks into Compose state for inline playback: the playing flag, the wait for
 * the first frame, and the retry count and status. Player errors, and in the inline TV case an
 * unexpected end of a live stream, both go into inlinePlayerRecoverInline with the shared retry
 * job, recovery budget and source-renewal callbacks. When playback starts again, any pending retry
 * is cancelled and its status is cleared.
 */
package com.obteto.androidtv

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class InlinePlayerListener(
    private val waitingForInitialFrame: MutableState<Boolean>,
    private val player: Player,
    private val recoveryBudget: PlaybackRecoveryBudget,
    private val isPlaying: MutableState<Boolean>,
    private val retryAttempts: MutableIntState,
    private val retryJob: MutableState<Job?>,
    private val retryStatus: MutableState<String>,
    private val retryExhausted: MutableState<Boolean>,
    private val playbackSection: PlaybackSection,
    private val inlineTelevision: Boolean,
    private val currentUrl: State<String>,
    private val retryScope: CoroutineScope,
    private val currentRenewSource: State<(suspend () -> Pair<String, String>?)?>,
    private val currentOnSourceRenewed: State<((Pair<String, String>) -> Unit)?>,
    private val activeSourceUrl: MutableState<String>
) : Player.Listener {
    override fun onRenderedFirstFrame() { waitingForInitialFrame.value = false }
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        // Without a selected video track no first frame will be rendered, so stop waiting for it.
        if (playing && player.currentTracks.groups.isNotEmpty() && player.currentTracks.groups.none { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }) waitingForInitialFrame.value = false
        // The budget is told of each transition with a monotonic timestamp, and retryAttempts then
        // copies attemptsUsed so the UI shows whatever the budget now counts.
        recoveryBudget.markPlaying(playing, SystemClock.elapsedRealtime())
        retryAttempts.intValue = recoveryBudget.attemptsUsed
        // Playing again means recovery worked, so the pending retry is cancelled and the status
        // and exhausted flag are reset, letting a later failure retry from scratch.
        if (playing) {
            retryJob.value?.cancel()
            retryStatus.value = ""
            retryExhausted.value = false
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        // An end of playback counts as a stall only under all of these: TV section, inline
        // television, an ExoPlayer that still wants to play, a non-blank URL, no player error
        // (that case goes through onPlayerError), no retry already running and retries not
        // exhausted, so two recoveries never stack.
        if (
            state != Player.STATE_ENDED ||
            playbackSection != PlaybackSection.TV ||
            !inlineTelevision ||
            player !is ExoPlayer ||
            currentUrl.value.isBlank() ||
            !player.playWhenReady ||
            player.playerError != null ||
            retryJob.value?.isActive == true ||
            retryExhausted.value
        ) return
        // A stopped live stream is reported as a synthetic network connection timeout with a
        // message that the live signal stopped, so it follows the same recovery path as a real
        // error.
        inlinePlayerRecoverInline(
            currentUrl,
            recoveryBudget,
            player,
            retryScope,
            retryJob,
            retryStatus,
            retryExhausted,
            retryAttempts,
            currentRenewSource,
            currentOnSourceRenewed,
            activeSourceUrl,
            PlaybackException(
                "La señal en directo se ha detenido.",
                null,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            )
        )
    }

    /**
     * Every player error goes to the same recovery routine with no filtering here; the shared
     * retry state is left for that routine to handle.
     */
    override fun onPlayerError(error: PlaybackException) {
        inlinePlayerRecoverInline(
            currentUrl,
            recoveryBudget,
            player,
            retryScope,
            retryJob,
            retryStatus,
            retryExhausted,
            retryAttempts,
            currentRenewSource,
            currentOnSourceRenewed,
            activeSourceUrl,
            error
        )
    }
}
