package com.obteto.androidtv

import java.time.DateTimeException
import java.time.Instant

/**
 * The programmes whose XMLTV times both parse and describe a forward interval,
 * sorted by start time.
 *
 * A listing with an unparsable or empty time range can never be scheduled, so it is
 * dropped. A programme served twice is kept once.
 *
 * @param startOf XMLTV start time.
 * @param endOf XMLTV stop time.
 */
fun <T> completeEpgSchedule(
    programmes: Iterable<T>,
    startOf: (T) -> String,
    endOf: (T) -> String,
): List<T> = programmes
    .filter { programme ->
        val start = scheduleEpoch(startOf(programme)) ?: return@filter false
        val end = scheduleEpoch(endOf(programme)) ?: return@filter false
        end > start
    }
    .distinctBy { programme -> startOf(programme) to endOf(programme) }
    .sortedBy { programme -> scheduleEpoch(startOf(programme)) }

/**
 * Resolves which programmes are current and next at [nowMs].
 *
 * A programme airs when the queried instant falls within `[start, end)`. When a
 * feed broadcasts an overlapping pair, the one that started most recently wins, so
 * the result does not depend on the order the programmes were listed in. The next
 * programme is the earliest one that has not started yet.
 *
 * @param nowMs Queried instant, as epoch milliseconds.
 * @param startOf XMLTV start time.
 * @param endOf XMLTV stop time.
 */
fun <T> resolveEpgSchedule(
    programmes: Iterable<T>,
    nowMs: Long,
    startOf: (T) -> String,
    endOf: (T) -> String,
): EpgSchedule<T> {
    var now: T? = null
    // MIN_VALUE lets the first programme airing at nowMs win, since any parsed start is larger.
    var nowStart = Long.MIN_VALUE
    var next: T? = null
    var nextStart = Long.MAX_VALUE
    for (programme in programmes) {
        val start = scheduleEpoch(startOf(programme)) ?: continue
        val end = scheduleEpoch(endOf(programme)) ?: continue
        // Empty or backwards windows are dropped, so they are never current or next.
        if (end <= start) continue
        // A strictly later start replaces the current pick, so with overlapping programmes the
        // most recent start wins in any order.
        if (nowMs in start until end && start > nowStart) {
            now = programme
            nowStart = start
        } else if (start > nowMs && start < nextStart) {
            next = programme
            nextStart = start
        }
    }
    return EpgSchedule(now = now, next = next)
}

/** Epoch milliseconds of an XMLTV timestamp, or `null` if it does not parse. */
private fun scheduleEpoch(value: String): Long? =
    try {
        Instant.parse(value).toEpochMilli()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }
