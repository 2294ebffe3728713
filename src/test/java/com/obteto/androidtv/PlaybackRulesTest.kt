/*
 * Robolectric tests of four playback rules, each on a fresh object: AlternatePlayer driving an
 * Android MediaPlayer, the recovery attempt budget, the keep-alive failure decision and the live
 * stall watchdog. Only the player test uses the main looper, and it moves the looper's virtual
 * clock forward with idleFor so that posted and delayed work runs without real waiting. The other
 * three tests call plain methods with explicit millisecond timestamps.
 */
package com.obteto.androidtv

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.obteto.androidtv.PlaybackSourceGuard.KeepAliveFailure
import com.obteto.host.StandInDecoders
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    @Test
    fun androidEngineTakesTheSpeedSetWhilePreparingAndPlaysAgainAfterItsEnd() {
        StandInDecoders.install()
        // The subclass keeps whatever PlaybackParams it is given and returns that same object, so
        // the test can read from engine.params the speed that AlternatePlayer finally applied.
        val engine = object : MediaPlayer() {
            var params = PlaybackParams()
            override fun getPlaybackParams(): PlaybackParams = params
            override fun setPlaybackParams(params: PlaybackParams) { this.params = params }
        }
        val player = AlternatePlayer(ApplicationProvider.getApplicationContext(), PlaybackEngine.NATIVE, live = false, nativePlayerFactory = { engine })
        player.setMediaItem(MediaItem.fromUri("https://media-portal.example/movie.mp4"))
        player.prepare()
        // The speed is set right after prepare(), before any looper time passes, so the assertion
        // below checks that a speed chosen during preparation still reaches the engine.
        player.setPlaybackSpeed(1.5f)
        player.play()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1.5f, engine.params.speed)
        // The 20 s media ends; a seek back plays it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals(Player.STATE_ENDED, player.playbackState)
        // No idling follows the seek, so the state must already be READY when seekTo returns.
        player.seekTo(0)
        assertEquals(Player.STATE_READY, player.playbackState)
        player.release()
    }

    @Test
    fun recoveryStopsAfterSevenAttemptsAndStartsAgainOnlyAfterStablePlayback() {
        val budget = PlaybackRecoveryBudget()
        repeat(7) { assertTrue(budget.consume()) }
        assertFalse(budget.consume())
        // Ten seconds of playback between failures gives no attempt back.
        budget.markPlaying(true, 0L)
        budget.markPlaying(false, 10_000L)
        assertFalse(budget.consume())
        budget.markPlaying(true, 20_000L)
        budget.markPlaying(false, 50_000L)
        // Playing from 20 000 to 50 000 ms is 30 s, which resets the count: this consume succeeds
        // and leaves attemptsUsed at 1, not 8.
        assertTrue(budget.consume())
        assertEquals(1, budget.attemptsUsed)
    }

    @Test
    fun keepAliveRetriesTwoNetworkFailuresAndEndsARefusedTicketAtOnce() {
        // With no HTTP status (null), the failure count decides: 2 failures give RETRY and 3 give
        // STOP. Status 410 stops at the first failure unless the live source can be renewed.
        assertEquals(KeepAliveFailure.RETRY, PlaybackSourceGuard.keepAliveFailure(null, 2, canRenewLive = false))
        assertEquals(KeepAliveFailure.STOP, PlaybackSourceGuard.keepAliveFailure(null, 3, canRenewLive = false))
        assertEquals(KeepAliveFailure.STOP, PlaybackSourceGuard.keepAliveFailure(410, 1, canRenewLive = false))
        assertEquals(KeepAliveFailure.RENEW_LIVE, PlaybackSourceGuard.keepAliveFailure(410, 1, canRenewLive = true))
        assertFalse(PlaybackSourceGuard.matches("", ""))
    }

    @Test
    fun watchdogCountsFramesForVideoAndPositionForAudioAndWaitsWhileRecovering() {
        // The arguments are clock time, playback position, drawn-frame count (null for audio) and
        // then the flags. The first call sets the baseline at 0 ms.
        val video = LivePlaybackWatchdog()
        assertFalse(video.stalled(0L, 0L, 10, hasVideo = true, shouldPlay = true, blocked = false))
        // The position moves but no new frame is drawn: stalled after 15 s.
        assertFalse(video.stalled(14_000L, 14_000L, 10, hasVideo = true, shouldPlay = true, blocked = false))
        assertTrue(video.stalled(15_000L, 15_000L, 10, hasVideo = true, shouldPlay = true, blocked = false))
        assertFalse(video.stalled(16_000L, 16_000L, 10, hasVideo = true, shouldPlay = true, blocked = true))
        // After the blocked (recovering) call at 16 000 ms, 30 000 ms is not a stall, because it
        // is only 14 s past that call.
        assertFalse(video.stalled(30_000L, 16_000L, 10, hasVideo = true, shouldPlay = true, blocked = false))

        val audio = LivePlaybackWatchdog()
        audio.stalled(0L, 0L, null, hasVideo = false, shouldPlay = true, blocked = false)
        assertFalse(audio.stalled(20_000L, 20_000L, null, hasVideo = false, shouldPlay = true, blocked = false))
        // The position holds at 20 000 ms from 20 s to 35 s of clock time, and 15 s without
        // movement counts as a stall for audio.
        assertTrue(audio.stalled(35_000L, 20_000L, null, hasVideo = false, shouldPlay = true, blocked = false))
    }
}
