package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal const val PLAYBACK_RECOVERY_FAILED = "No se ha podido recuperar la reproducción."

/**
 * Recovers a failed or stalled playback while the budget lasts: after a pause it plays again,
 * asking for a new source first for live streams and, once, for a sealed source whose ticket may
 * have ended.
 */
internal fun recoverPlayback(
    currentPlaybackUrl: State<String>,
    recoveryBudget: PlaybackRecoveryBudget,
    player: Player,
    currentIsLive: State<Boolean>,
    retryScope: CoroutineScope,
    retryJob: MutableState<Job?>,
    playbackError: MutableState<String>,
    controlsVisible: MutableState<Boolean>,
    controlsRevision: MutableIntState,
    directFallbackTried: MutableState<Boolean>,
    retryExhausted: MutableState<Boolean>,
    retryAttempts: MutableIntState,
    currentRenewPlaybackSource: State<suspend () -> Pair<String, String>>,
    activeSourceUrl: MutableState<String>,
    sourceChange: PlaybackSourceChange,
    currentOnSourceRenewed: State<(Pair<String, String>) -> Unit>,
    error: PlaybackException,
) {
    // Nothing plays yet, or a retry already handles this failure.
    if (currentPlaybackUrl.value.isBlank() || retryJob.value?.isActive == true) return
    if (!recoveryBudget.consume()) {
        retryExhausted.value = true
        playbackError.value = PLAYBACK_RECOVERY_FAILED
        // The controls come up so the user can restart or leave.
        controlsVisible.value = true
        controlsRevision.intValue++
        return
    }
    retryAttempts.intValue = recoveryBudget.attemptsUsed
    val live = currentIsLive.value
    val renew = live || (DirectPlayback.ticket(activeSourceUrl.value) != null && !directFallbackTried.value)
    if (renew && !live) directFallbackTried.value = true
    val generation = sourceChange.generation
    val position = player.currentPosition
    retryJob.value = retryScope.launch {
        delay(5_000L)
        val renewed = if (!renew) null else try {
            currentRenewPlaybackSource.value()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // The source playing is tried again (a refused play may be its own ticket's limit).
            playbackError.value = clientFailureMessage(failure, error.message ?: PLAYBACK_RECOVERY_FAILED)
            null
        }
        // Another source was loaded meanwhile: this recovery no longer applies.
        if (sourceChange.generation != generation) return@launch
        if (renewed != null) {
            activeSourceUrl.value = renewed.first
            currentOnSourceRenewed.value(renewed)
            val id = player.currentMediaItem?.mediaId.orEmpty()
            player.setMediaItem(playbackMediaItem(renewed.first, renewed.second, id), if (live) C.TIME_UNSET else position)
        } else if (live) {
            player.seekToDefaultPosition()
        }
        player.prepare()
        player.playWhenReady = true
    }
}
