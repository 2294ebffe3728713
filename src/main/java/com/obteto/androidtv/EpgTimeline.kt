package com.obteto.androidtv

import java.time.Instant

/**
 * A single programme as a time window, used to mark how far through the programme
 * playback currently is.
 *
 * A programme with a zero-length or unparseable window has no meaningful progress
 * and yields none.
 */
class EpgTimeline private constructor(
    private val startMs: Long,
    private val endMs: Long,
) {
    /**
     * Progress through the programme at [nowMs], or `null` when the instant falls
     * outside the programme.
     *
     * The start is inclusive and the end exclusive: the first instant of the
     * programme has zero progress, and the instant it ends yields none.
     */
    fun progressAt(nowMs: Long): EpgProgress? {
        if (nowMs < startMs || nowMs >= endMs) return null
        val remainingMs = endMs - nowMs
        // Never zero here, because parse only builds windows where end is after start.
        val total = endMs - startMs
        // Example: window 0 to 3,600,000 at 900,000 gives fraction 0.25 and 45 minutes left.
        val fraction = ((nowMs - startMs).toDouble() / total)
            .toFloat()
            .coerceIn(0f, 1f)
        // Round up: a programme with 90 seconds left has two minutes left, not one.
        val remainingMinutes = remainingMs / MS_PER_MINUTE + if (remainingMs % MS_PER_MINUTE != 0L) 1 else 0
        return EpgProgress(fraction, remainingMinutes)
    }

    companion object {
        /**
         * Builds a timeline from XMLTV timestamps, or `null` when either fails to
         * parse or the window is empty.
         */
        fun parse(start: String, end: String): EpgTimeline? = runCatching {
            val startMs = Instant.parse(start).toEpochMilli()
            val endMs = Instant.parse(end).toEpochMilli()
            // subtractExact throws on overflow, and runCatching turns that, a parse failure or an
            // empty window into null.
            require(Math.subtractExact(endMs, startMs) > 0)
            EpgTimeline(startMs, endMs)
        }.getOrNull()

        private const val MS_PER_MINUTE = 60_000L
    }
}
