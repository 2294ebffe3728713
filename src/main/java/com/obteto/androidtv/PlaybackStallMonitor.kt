/*
 * Polls the player once a second and hands its position, rendered-frame count, video track
 * selection, play intent and recovery state to a LivePlaybackWatchdog, which decides whether
 * playback has stalled. On a stall, the player is stopped and a timeout PlaybackException goes to
 * the current recovery callback. While retries remain, a surface generation counter is also
 * bumped, and then the watchdog is reset. The loop never exits by itself and ends only when the
 * calling coroutine is cancelled at the delay.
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

// Checks every second whether playback has stalled and, if so, triggers recovery
internal suspend fun monitorPlayback(
    exo: ExoPlayer,
    currentRecoverInline: State<(PlaybackException) -> Unit>,
    placement: TvLiveVideoPlacement?,
    retryJob: MutableState<Job?>,
    retryExhausted: MutableState<Boolean>,
    retryStatus: MutableState<String>,
    inlineSurfaceGeneration: MutableIntState
) {
    val watchdog = LivePlaybackWatchdog()
    while (true) {
        delay(1_000)
        // This is null when the player has no video decoder counters; ensureUpdated syncs the
        // counters before the rendered buffer count is read.
        val renderedFrames = exo.videoDecoderCounters?.run {
            ensureUpdated()
            renderedOutputBufferCount
        }
        val videoSelected = exo.currentTracks.groups.any { group ->
            group.type == C.TRACK_TYPE_VIDEO && group.isSelected
        }
        // Recovery counts as active when any of these holds: a player error, a running retry job,
        // exhausted retries, or the status showing one specific message.
        val recoveryIsActive = exo.playerError != null ||
            retryJob.value?.isActive == true ||
            retryExhausted.value ||
            retryStatus.value == "Has alcanzado el límite de reproducciones simultáneas. Detén la reproducción en otro dispositivo e inténtalo de nuevo."
        val stalled = watchdog.stalled(
            SystemClock.elapsedRealtime(),
            exo.currentPosition,
            renderedFrames,
            videoSelected,
            exo.playWhenReady,
            recoveryIsActive
        )
        if (!stalled) continue
        exo.playWhenReady = false
        exo.stop()
        // The State is read at each stall, so the most recently supplied callback gets the error.
        currentRecoverInline.value(PlaybackException("La reproducción se ha detenido.", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT))
        if (!retryExhausted.value) {
            // A new surface generation forces the video surface to be recreated
            if (placement != null) {
                // The placement's counter is bumped when a placement exists; otherwise the inline
                // counter is bumped.
                placement.surfaceGeneration += 1
            } else {
                inlineSurfaceGeneration.intValue = inlineSurfaceGeneration.intValue + 1
            }
        }
        // The watchdog is cleared after every handled stall, so detection starts again from the
        // next sample.
        watchdog.reset()
    }
}
