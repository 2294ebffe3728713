/*
 * Polls a live `ExoPlayer` once per second and forcibly recovers playback when
 * `LivePlaybackWatchdog` judges it stalled. Each tick collects the position, the rendered frame
 * count, whether a video track is selected, and whether recovery is already pending, then passes
 * them to the watchdog. On a stall it stops the player, calls the current recovery callback, bumps
 * a surface generation counter unless retries are exhausted, and resets the watchdog. The loop
 * never exits by itself and ends only when the calling coroutine is cancelled.
 */
package com.obteto.androidtv

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun runLivePlaybackWatchdog(
    exo: ExoPlayer,
    currentRecoverPlayback: State<(PlaybackException) -> Unit>,
    placement: TvLiveVideoPlacement?,
    retryJob: MutableState<Job?>,
    retryExhausted: MutableState<Boolean>,
    playbackError: MutableState<String>,
    liveSurfaceGeneration: MutableIntState
) {
    // Holds stall-detection state between ticks and is reset after each forced recovery.
    val watchdog = LivePlaybackWatchdog()

    // Gives the player a second to start before the first check.
    delay(1_000)

    while (true) {

        // Null when the player has no video decoder counters; `ensureUpdated` refreshes them
        // before the count is read.
        val renderedFrames =
            exo.videoDecoderCounters?.let { counters ->
                counters.ensureUpdated()
                counters.renderedOutputBufferCount
            }

        val hasSelectedVideoTrack =
            exo.currentTracks.groups.any { group ->
                group.type == C.TRACK_TYPE_VIDEO &&
                        group.isSelected
            }

        // Blocks stall detection while an error, a running retry, exhausted retries or the
        // simultaneous-playback-limit message already accounts for the stoppage.
        val recoveryPending =
            exo.playerError != null ||
                    retryJob.value?.isActive == true ||
                    retryExhausted.value ||
                    playbackError.value ==
                    "Has alcanzado el límite de reproducciones simultáneas. Detén la reproducción en otro dispositivo e inténtalo de nuevo."

        val stalled =
            watchdog.stalled(
                nowMs = SystemClock.elapsedRealtime(),
                positionMs = exo.currentPosition,
                renderedFrames = renderedFrames,
                hasVideo = hasSelectedVideoTrack,
                shouldPlay = exo.playWhenReady,
                blocked = recoveryPending
            )

        if (stalled) {

            // The player is halted before recovery so it does not keep running on the stalled
            // source.
            exo.playWhenReady = false
            exo.stop()

            currentRecoverPlayback.value(
                PlaybackException(
                    "La reproducción se ha detenido.",
                    null,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                )
            )

            // Checked after the callback, which may have just exhausted the retries; then no new
            // surface is built.
            if (!retryExhausted.value) {

                // Bump the surface generation so the video surface is rebuilt.
                if (placement != null) {
                    placement.surfaceGeneration++
                } else {
                    liveSurfaceGeneration.intValue++
                }
            }

            // Prevents the same stall from being reported again on the next tick.
            watchdog.reset()
        }

        delay(1_000)
    }
}
