/*
 * Speed-test helpers: a median over valid samples and a conversion from bytes over nanoseconds to
 * megabits per second.
 */
package com.obteto.androidtv

object SpeedTestMath {
    fun median(values: List<Double>): Double {
        // Drops NaN, infinite and negative samples. Empty input gives 0.0.
        val sorted = values.filter { it.isFinite() && it >= 0.0 }.sorted()
        if (sorted.isEmpty()) return 0.0
        return if (sorted.size % 2 == 1) sorted[sorted.size / 2] else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2.0
    }

    fun mbps(bytes: Long, nanos: Long): Double =
        if (bytes > 0L && nanos > 0L) bytes * 8_000.0 / nanos else 0.0
}
