package com.obteto.androidtv

/**
 * Counts the recovery attempts of one playback: at most [limit] in a row. The count starts again
 * only after playback has run for [stableMs] without stopping.
 */
internal class PlaybackRecoveryBudget(private val limit: Int = 7, private val stableMs: Long = 30_000L) {
    var attemptsUsed = 0
        private set
    private var playingSince: Long? = null

    fun markPlaying(playing: Boolean, nowMs: Long) {
        val since = playingSince
        if (playing) {
            if (since == null) playingSince = nowMs
        } else {
            if (since != null && nowMs - since >= stableMs) attemptsUsed = 0
            playingSince = null
        }
    }

    /** Takes one attempt; false once all are used. */
    fun consume(): Boolean {
        if (attemptsUsed >= limit) return false
        attemptsUsed++
        return true
    }
}
