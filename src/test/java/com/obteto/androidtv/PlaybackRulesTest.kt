package com.obteto.androidtv

import com.obteto.androidtv.PlaybackSourceGuard.KeepAliveFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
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
        assertTrue(budget.consume())
        assertEquals(1, budget.attemptsUsed)
    }

    @Test
    fun keepAliveRetriesTwoNetworkFailuresAndEndsARefusedTicketAtOnce() {
        assertEquals(KeepAliveFailure.RETRY, PlaybackSourceGuard.keepAliveFailure(null, 2, canRenewLive = false))
        assertEquals(KeepAliveFailure.STOP, PlaybackSourceGuard.keepAliveFailure(null, 3, canRenewLive = false))
        assertEquals(KeepAliveFailure.STOP, PlaybackSourceGuard.keepAliveFailure(410, 1, canRenewLive = false))
        assertEquals(KeepAliveFailure.RENEW_LIVE, PlaybackSourceGuard.keepAliveFailure(410, 1, canRenewLive = true))
        assertFalse(PlaybackSourceGuard.matches("", ""))
    }

    @Test
    fun watchdogCountsFramesForVideoAndPositionForAudioAndWaitsWhileRecovering() {
        val video = LivePlaybackWatchdog()
        assertFalse(video.stalled(0L, 0L, 10, hasVideo = true, shouldPlay = true, blocked = false))
        // The position moves but no new frame is drawn: stalled after 15 s.
        assertFalse(video.stalled(14_000L, 14_000L, 10, hasVideo = true, shouldPlay = true, blocked = false))
        assertTrue(video.stalled(15_000L, 15_000L, 10, hasVideo = true, shouldPlay = true, blocked = false))
        assertFalse(video.stalled(16_000L, 16_000L, 10, hasVideo = true, shouldPlay = true, blocked = true))
        assertFalse(video.stalled(30_000L, 16_000L, 10, hasVideo = true, shouldPlay = true, blocked = false))

        val audio = LivePlaybackWatchdog()
        audio.stalled(0L, 0L, null, hasVideo = false, shouldPlay = true, blocked = false)
        assertFalse(audio.stalled(20_000L, 20_000L, null, hasVideo = false, shouldPlay = true, blocked = false))
        assertTrue(audio.stalled(35_000L, 20_000L, null, hasVideo = false, shouldPlay = true, blocked = false))
    }
}
