/*
 * Reference-counts playback tickets and stops them on the server once no holder remains. retain
 * and release change a shared count map under its own lock. release waits a second before asking
 * the server to stop, so a quick re-retain keeps the ticket alive. keepAlive runs a coroutine that
 * checks the player on the main thread and pings the server while this source still plays.
 */
package com.obteto.androidtv

import androidx.media3.common.Player
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object PlaybackStops {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val holders = mutableMapOf<String, Int>()

    fun hasActivePlayback(): Boolean = synchronized(holders) { holders.isNotEmpty() }

    // Waits up to 100 polls for the current playback to be released, then stops its tickets on the server.
    suspend fun pauseForRecording(session: String) {
        // The tickets are captured before waiting, so tickets released during the wait are still
        // stopped afterwards.
        val tickets = synchronized(holders) { holders.keys.toList() }
        repeat(100) {
            if (!hasActivePlayback()) {
                tickets.forEach { ObtetoApi.stopIfUnused(it, session) { !hasActivePlayback() } }
                return
            }
            delay(50)
        }
        // Reached after 100 polls of 50 ms, about five seconds, with a holder still present.
        throw ContentDownloadFailure("No se pudo liberar la reproducción anterior para grabar.")
    }

    /**
     * Counts are per ticket, so retaining "a" twice stores 2 and needs two releases.
     */
    fun retain(ticket: String) = synchronized(holders) { holders[ticket] = (holders[ticket] ?: 0) + 1 }

    // Pings the server every 10 seconds while the player is still playing this source.
    fun keepAlive(ticket: String, session: String, player: Player, direct: Boolean, sourceUrl: String, renewLive: (() -> Unit)?) = scope.launch {
        var failures = 0
        while (true) {
            delay(10_000)
            val active = withContext(Dispatchers.Main) {
                val sourceKnown = PlaybackSourceGuard.matches(
                    sourceUrl,
                    player.currentMediaItem?.localConfiguration?.uri?.toString()
                )
                // Direct sources count as active in any state except idle or ended; other sources
                // only while playing or buffering with playWhenReady set.
                sourceKnown && if (direct) {
                    player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED
                } else {
                    player.isPlaying || (player.playWhenReady && player.playbackState == Player.STATE_BUFFERING)
                }
            }
            // An inactive player skips the ping but keeps the loop running, so pings resume if
            // playback restarts.
            if (!active) continue
            try {
                ObtetoApi.request("/api/app/playback/keepalive", "POST", JSONObject().put("ticket", ticket), session)
                failures = 0
            } catch (error: Exception) {
                // Cancellation is rethrown so that cancelling the job ends the loop instead of
                // counting as a failure.
                if (error is CancellationException) throw error
                failures += 1
                val action = PlaybackSourceGuard.keepAliveFailure(
                    (error as? ApiException)?.statusCode,
                    failures,
                    renewLive != null
                )
                // For non-direct sources the chosen action is ignored and the loop keeps retrying.
                if (direct && action != PlaybackSourceGuard.KeepAliveFailure.RETRY) {
                    withContext(Dispatchers.Main) {
                        // Acts only if the session is still current and the player still holds
                        // this source.
                        if (ObtetoApi.token == session && PlaybackSourceGuard.matches(sourceUrl, player.currentMediaItem?.localConfiguration?.uri?.toString())) {
                            val wasPlaying = action == PlaybackSourceGuard.KeepAliveFailure.RENEW_LIVE && player.playWhenReady
                            player.playWhenReady = false
                            player.stop()
                            if (wasPlaying) renewLive?.invoke() else player.clearMediaItems()
                        }
                    }
                    return@launch
                }
            }
        }
    }

    fun release(ticket: String, session: String) {
        synchronized(holders) {
            // Releasing a ticket with no count is treated as count 1 and removes it.
            val next = (holders[ticket] ?: 1) - 1
            if (next <= 0) holders.remove(ticket) else holders[ticket] = next
        }
        scope.launch {
            delay(1_000)
            if (synchronized(holders) { holders.containsKey(ticket) }) return@launch
            runCatching { ObtetoApi.stopIfUnused(ticket, session) { synchronized(holders) { !holders.containsKey(ticket) } } }
        }
    }
}
