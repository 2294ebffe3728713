package com.obteto.androidtv

/**
 * LiveGuide() with all defaults stands for no guide data.
 */
internal data class LiveGuide(
    val now: Programme? = null,
    val next: Programme? = null,
    val items: List<Programme> = emptyList(),
) {
    /** The programmes on air and next at nowMs, from the whole listing. */
    fun atTime(nowMs: Long): EpgSchedule<Programme> = resolveEpgSchedule(items, nowMs, ScheduleStart, ScheduleEnd)
}
