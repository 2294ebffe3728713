/*
 * Tracks one recovery attempt at a time with generation tickets. begin issues a fresh ticket and
 * cancel invalidates every outstanding one. claim succeeds at most once per ticket, only while it
 * is current and the player was ready, should play the same source, and has no error.
 */
package com.obteto.androidtv

class HandoffRecoveryGate {
    private var generation = 0L
    private var finished = true

    fun begin(): Long {
        generation += 1
        finished = false
        return generation
    }

    fun finish(ticket: Long) {
        if (ticket == generation) finished = true
    }

    fun cancel() {
        generation += 1
        finished = true
    }

    fun isCurrent(ticket: Long): Boolean = ticket == generation && !finished

    fun claim(
        ticket: Long,
        sameSource: Boolean,
        wasReady: Boolean,
        shouldPlay: Boolean,
        hasError: Boolean,
    ): Boolean {
        if (
            ticket != generation || finished || !sameSource ||
            !wasReady || !shouldPlay || hasError
        ) return false
        finished = true
        return true
    }
}
