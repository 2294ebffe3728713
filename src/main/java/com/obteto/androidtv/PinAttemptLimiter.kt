/*
 * Tracks failed PIN attempts and a block deadline, both restorable through the constructor,
 * against the injected now clock.
 */
package com.obteto.androidtv

// Blocks PIN entry for one minute after five consecutive failed attempts.
class PinAttemptLimiter(
    failures: Int = 0,
    blockedUntil: Long = 0,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    var failures = failures.coerceIn(0, 4); private set
    var blockedUntil = blockedUntil; private set

    // Rounds up: 1 ms left gives 1 second, and 60000 ms gives 60.
    fun remainingSeconds() = ((blockedUntil - now()).coerceAtLeast(0) + 999) / 1000
    fun canAttempt() = remainingSeconds() == 0L

    fun failed() {
        // Failures during a block are ignored.
        if (!canAttempt()) return
        failures += 1
        if (failures >= 5) {
            failures = 0
            blockedUntil = now() + 60_000
        }
    }

    fun succeeded() {
        failures = 0
        blockedUntil = 0
    }
}
