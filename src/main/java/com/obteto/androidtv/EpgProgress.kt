package com.obteto.androidtv

/**
 * Playback progress through an airing programme.
 *
 * @property fraction Share of the programme that has elapsed, in the range [0, 1].
 * @property remainingMinutes Minutes left until the programme ends, rounded up to a
 * whole minute so a programme with a moment left still reads as one minute left.
 */
data class EpgProgress(
    val fraction: Float,
    val remainingMinutes: Long,
)
