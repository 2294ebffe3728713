package com.obteto.androidtv

/**
 * Decision logic for automatically continuing into the next episode of a season.
 */
object EpisodeAutoNext {
    /**
     * How far from the end of the episode the next one takes over.
     */
    const val LEAD_MS = 5_000L

    /**
     * Should the next episode start now?
     *
     * Only while an episode is playing near its end: a paused episode does not
     * advance, and an episode no longer than [LEAD_MS] never does.
     *
     * @param positionMs current playback position
     * @param durationMs episode length
     * @param playing whether playback is in the playing state
     * @param enabled the user's auto-next preference
     * @param hasNext whether the season holds a later episode
     */
    fun isDue(
        positionMs: Long,
        durationMs: Long,
        playing: Boolean,
        enabled: Boolean,
        hasNext: Boolean,
    ): Boolean {
        if (!enabled || !hasNext || !playing) return false
        // An episode no longer than LEAD_MS would be due from its start, so it never advances.
        if (durationMs <= LEAD_MS || positionMs <= 0L) return false
        // Example: duration 600,000 at position 596,000 leaves 4,000, so it is due; at 600,000 it
        // is not.
        val remaining = durationMs - positionMs
        // (0, LEAD]: the last LEAD_MS before the end, excluding the exact end.
        return remaining in 1..LEAD_MS
    }
}
