/*
 * Bridges Media3 player callbacks into shared Compose state for the playback screen, and decides
 * when to advance to the next episode or start recovery. Each callback reads the latest lambdas
 * and flags through `State` holders, so it sees current screen values without being re-registered.
 * Recovery is handed to `recoverPlayback` together with the shared retry state, and
 * `changingEpisode`, `retryJob` and `retryExhausted` keep advancing and recovery from overlapping.
 */
package com.obteto.androidtv

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * One instance per player; the `current*` holders carry values the screen may change while the
 * listener stays registered.
 */
internal class PlaybackListener(
    private val tracks: MutableState<Tracks>,
    private val canAdjustVideoSize: Boolean,
    private val decodedVideoSize: MutableState<VideoSize>,
    private val currentIsLive: State<Boolean>,
    private val playbackSection: PlaybackSection,
    private val currentAutoNextEpisode: State<Boolean>,
    private val currentNextEnabled: State<Boolean>,
    private val currentNextEpisode: State<(() -> Unit)?>,
    private val player: Player,
    private val currentProgressCallback: State<(Long, Long, Boolean) -> Unit>,
    private val isTelevisionDevice: Boolean,
    private val currentPlaybackUrl: State<String>,
    private val changingEpisode: MutableState<Boolean>,
    private val retryJob: MutableState<Job?>,
    private val retryExhausted: MutableState<Boolean>,
    private val recoveryBudget: PlaybackRecoveryBudget,
    private val retryScope: CoroutineScope,
    private val playbackError: MutableState<String>,
    private val controlsVisible: MutableState<Boolean>,
    private val controlsRevision: MutableIntState,
    private val directFallbackTried: MutableState<Boolean>,
    private val retryAttempts: MutableIntState,
    private val currentRenewPlaybackSource: State<suspend () -> Pair<String, String>>,
    private val activeSourceUrl: MutableState<String>,
    private val sourceChange: PlaybackSourceChange,
    private val currentOnSourceRenewed: State<(Pair<String, String>) -> Unit>,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {
    override fun onTracksChanged(currentTracks: Tracks) {
        tracks.value = currentTracks
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Without size adjustment the stored size keeps its previous value.
        if (canAdjustVideoSize) decodedVideoSize.value = videoSize
    }

    // Two independent checks: finished on-demand series episodes auto-advance, and live streams
    // that end unexpectedly on a television device enter recovery.
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED &&
            !currentIsLive.value &&
            playbackSection == PlaybackSection.SERIES &&
            currentAutoNextEpisode.value &&
            !changingEpisode.value &&
            currentNextEnabled.value &&
            currentNextEpisode.value != null
        ) {
            // Set before anything else so repeated end events, and the pause handler below, do not
            // trigger another advance or report progress for the old episode.
            changingEpisode.value = true
            // A pending retry must not restart the episode that is being left.
            retryJob.value?.cancel()
            // Duration is unknown or non-positive before media is loaded; when known, e.g.
            // 1_800_000 ms, it is reported as both position and length to mark the episode
            // finished.
            if (player.duration > 0) {
                currentProgressCallback.value(player.duration, player.duration, true)
            }
            // Safe-call because the value is read again after the checks above.
            currentNextEpisode.value?.invoke()
        }

        if (playbackState == Player.STATE_ENDED &&
            currentIsLive.value &&
            isTelevisionDevice &&
            // A live stream that ends on its own is treated as a failure and recovered.
            player is ExoPlayer &&
            currentPlaybackUrl.value.isNotBlank() &&
            player.playWhenReady &&
            player.playerError == null
        ) {
            // A recovery already running handles this end event, so no second job is started.
            if (retryJob.value?.isActive == true) return
            if (!retryExhausted.value) {
                recoverPlayback(
                    currentPlaybackUrl,
                    recoveryBudget,
                    player,
                    currentIsLive,
                    retryScope,
                    retryJob,
                    playbackError,
                    controlsVisible,
                    controlsRevision,
                    directFallbackTried,
                    retryExhausted,
                    retryAttempts,
                    currentRenewPlaybackSource,
                    activeSourceUrl,
                    sourceChange,
                    currentOnSourceRenewed,
                    PlaybackException(
                        "La señal en directo se ha detenido.",
                        null,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    )
                )
            }
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        // The budget is told about each play or stop with a monotonic timestamp, and its attempt
        // count is then copied into UI state.
        recoveryBudget.markPlaying(playing, SystemClock.elapsedRealtime())
        retryAttempts.intValue = recoveryBudget.attemptsUsed
        // Real playback means any recovery succeeded, so the pending retry, the error text and the
        // exhaustion flag are all cleared.
        if (playing) {
            retryJob.value?.cancel()
            playbackError.value = ""
            retryExhausted.value = false
        } else if (!currentIsLive.value &&
            !changingEpisode.value &&
            player.duration > 0
        ) {
            // Saves progress on each pause or stop of on-demand content, except while switching
            // episodes; a negative position is clamped to 0.
            currentProgressCallback.value(
                player.currentPosition.coerceAtLeast(0),
                player.duration,
                true
            )
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Every player error, live or on demand, goes through the same shared recovery path.
        recoverPlayback(
            currentPlaybackUrl,
            recoveryBudget,
            player,
            currentIsLive,
            retryScope,
            retryJob,
            playbackError,
            controlsVisible,
            controlsRevision,
            directFallbackTried,
            retryExhausted,
            retryAttempts,
            currentRenewPlaybackSource,
            activeSourceUrl,
            sourceChange,
            currentOnSourceRenewed,
            error
        )
    }
}
