/*
 * Owns one lazily created Player and moves its video output between PlayerViews as they attach and
 * detach. attach holds a view back until its SurfaceView has a valid surface, then hands it to a
 * PlaybackViewOwner, whose callback switches the player's target view. When a switch happens
 * mid-playback, an ExoPlayer gets a 2.5 second check that can restart the stream if no frame
 * renders on the new view. Other players, and interlaced AVC that is playing, are stopped and
 * prepared again around the switch. stop keeps the player for reuse, while close releases it so
 * the next player() call builds a new one.
 */
package com.obteto.androidtv

import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class TvLivePlaybackSession(
    private val create: () -> Player,
) {
    /**
     * Runs the recovery checks and deferred detaches on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var instance: Player? = null
    /**
     * The armed check, plus the listener and the player it was added to, are kept so cancelPending
     * can undo all three.
     */
    private var pending: Runnable? = null
    private var pendingListener: Player.Listener? = null
    private var pendingPlayer: Player? = null
    /**
     * Each handoff check takes a sequence number from this gate, and its callbacks act only while
     * that number is still current.
     */
    internal val recovery = HandoffRecoveryGate()
    /**
     * At most one waiting callback per view, because attach cancels any earlier wait first.
     */
    private val surfaceWaits = mutableMapOf<PlayerView, SurfaceHolder.Callback>()
    /**
     * Stays false until some view has been a target, so the first attach never counts as a
     * handoff; stop resets it.
     */
    private var hadVideoTarget = false
    private val views = PlaybackViewOwner<PlayerView> { old, new ->
        cancelPending()
        val player = player()
        val playedItem = player.currentMediaItem
        // A handoff means moving to a real view after video has already been shown, with an item
        // loaded and no player error.
        val isHandoff = new != null &&
            hadVideoTarget &&
            playedItem != null &&
            player.playerError == null
        val wasReady = player.playbackState == Player.STATE_READY
        val wantedPlay = player.playWhenReady
        // Non-ExoPlayer players never count as interlaced AVC here.
        val interlacedAvc = player is ExoPlayer &&
            AvcHandoffPolicy.interlaced(
                player.videoFormat?.sampleMimeType,
                player.videoFormat?.initializationData ?: emptyList(),
            )
        // An ExoPlayer switches in place unless it is interlaced AVC that wants to play; that case
        // and non-Exo players take the restart branch.
        if (player is ExoPlayer && (!interlacedAvc || !wantedPlay)) {
            if (isHandoff && wasReady && wantedPlay) {
                // Restart playback if no frame is rendered on the new target in time.
                val seq = recovery.begin()
                // If the new view renders a frame first, the sequence is finished and the timer
                // and listener are removed.
                val listener = object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        if (recovery.isCurrent(seq)) {
                            recovery.finish(seq)
                            cancelPending()
                        }
                    }
                }
                pendingPlayer = player
                pendingListener = listener
                player.addListener(listener)
                val task = Runnable {
                    if (!recovery.isCurrent(seq)) return@Runnable
                    // The gate gets the facts at timeout (same item still loaded, ready before the
                    // switch, still wanting to play, error present) and decides whether to
                    // recover.
                    val shouldRecover = recovery.claim(
                        seq,
                        player.currentMediaItem == playedItem,
                        wasReady,
                        player.playWhenReady,
                        player.playerError != null,
                    )
                    if (shouldRecover) {
                        cancelPending()
                        // Stopping, seeking to the default position and preparing again reloads
                        // the stream, and playback resumes.
                        player.stop()
                        player.seekToDefaultPosition()
                        player.prepare()
                        player.playWhenReady = true
                    } else {
                        cancelPending()
                    }
                }
                pending = task
                handler.postDelayed(task, 2_500L)
            }
            PlayerView.switchTargetView(player, old, new)
        } else {
            // Only a handoff while ready or buffering is restarted; the player is stopped before
            // the switch and prepared afterwards, keeping the earlier playWhenReady.
            val restart = isHandoff && setOf(Player.STATE_READY, Player.STATE_BUFFERING)
                .contains(player.playbackState)
            if (restart) player.stop()
            PlayerView.switchTargetView(player, old, new)
            if (restart) {
                player.seekToDefaultPosition()
                player.prepare()
                player.playWhenReady = wantedPlay
            }
        }
        if (new != null) hadVideoTarget = true
    }

    /**
     * With nothing armed, this only resets the gate.
     */
    internal fun cancelPending() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        pendingListener?.let { pendingPlayer?.removeListener(it) }
        pendingListener = null
        pendingPlayer = null
        recovery.cancel()
    }

    private fun cancelSurfaceWait(view: PlayerView) {
        val callback = surfaceWaits.remove(view) ?: return
        val surfaceView = view.videoSurfaceView as? SurfaceView ?: return
        surfaceView.holder?.removeCallback(callback)
    }

    private fun clearSurfaceWaits() {
        // The keys are copied because cancelSurfaceWait removes entries while they are being
        // iterated.
        surfaceWaits.keys.toList().forEach { cancelSurfaceWait(it) }
    }

    fun attach(view: PlayerView) {
        cancelSurfaceWait(view)
        val surfaceView = view.videoSurfaceView as? SurfaceView
        // Views without a SurfaceView, or whose surface is already valid, attach at once.
        if (surfaceView != null && !surfaceView.holder.surface.isValid) {
            val callback = object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // Calls for a wait that was replaced or cancelled are ignored, as are calls
                    // while the surface is still invalid.
                    if (!holder.surface.isValid || surfaceWaits[view] !== this) return
                    surfaceWaits.remove(view)
                    holder.removeCallback(this)
                    views.attach(view)
                }

                // A surface can also become valid on a change, so changes take the same path.
                override fun surfaceChanged(
                    holder: SurfaceHolder,
                    format: Int,
                    width: Int,
                    height: Int,
                ) = surfaceCreated(holder)

                override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
            }
            surfaceWaits[view] = callback
            surfaceView.holder.addCallback(callback)
            // The surface may have become valid between the check and addCallback, so it is tested
            // once more.
            if (surfaceView.holder.surface.isValid) callback.surfaceCreated(surfaceView.holder)
        } else {
            views.attach(view)
        }
    }

    fun detach(view: PlayerView) {
        cancelSurfaceWait(view)
        // The detach is posted, so it runs after the work already queued on the main looper.
        handler.post { views.detach(view) }
    }

    fun player(): Player {
        val existing = instance
        if (existing != null) return existing
        return create().also { instance = it }
    }

    /**
     * Returns true only when the player already exists, plays this exact non-blank URL without
     * error, and is ready or buffering.
     */
    fun canContinue(url: String): Boolean {
        val player = instance ?: return false
        if (url.isBlank()) return false
        val currentUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
        return currentUrl == url &&
            player.playerError == null &&
            setOf(Player.STATE_READY, Player.STATE_BUFFERING).contains(player.playbackState)
    }

    fun stop() {
        clearSurfaceWaits()
        cancelPending()
        // Media is cleared, but the player instance is kept for the next play.
        hadVideoTarget = false
        views.clear()
        instance?.apply {
            stop()
            clearMediaItems()
        }
    }

    fun close() {
        clearSurfaceWaits()
        cancelPending()
        // This also drops posted detaches and checks. The instance is then cleared, so player()
        // creates a fresh one.
        handler.removeCallbacksAndMessages(null)
        views.clear()
        instance?.release()
        instance = null
    }
}
