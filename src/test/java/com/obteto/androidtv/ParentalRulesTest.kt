package com.obteto.androidtv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentalRulesTest {
    @Test
    fun wholeSectionsShareOneUnlockAndSingleItemsEachTheirOwn() {
        val selection = ParentalSelection().withWholeSection("live", false).withWholeSection("series", false)
            .withItem("live", "101", true).withItem("series", "3001", true)
        // Off, or on without a PIN, nothing asks.
        assertFalse(selection.needsPin(false, true, emptySet(), "movie", "2001"))
        assertFalse(selection.needsPin(true, false, emptySet(), "movie", "2001"))
        // Movies stay whole: one unlock opens every movie.
        assertTrue(selection.needsPin(true, true, emptySet(), "movie", "2001"))
        assertFalse(selection.needsPin(true, true, setOf(selection.key("movie", "2001")), "movies", "2002"))
        // Only the chosen channel asks, and unlocking it unlocks no other.
        assertFalse(selection.needsPin(true, true, emptySet(), "live", "102"))
        assertTrue(selection.needsPin(true, true, setOf(selection.key("live", "102")), "live", "101"))
        // An episode goes by its series; one without a series asks on its own key.
        assertTrue(selection.needsPin(true, true, emptySet(), "episode", "3001101", "3001"))
        assertFalse(selection.needsPin(true, true, setOf("series:3001"), "episode", "3001102", "3001"))
        assertFalse(selection.needsPin(true, true, emptySet(), "episode", "3002101", "3002"))
        assertTrue(selection.needsPin(true, true, setOf("series:3001"), "episode", "9"))
        // Kinds outside the three sections never ask.
        assertFalse(requiresParentalPin(true, true, "local"))
        assertFalse(selection.needsPin(true, true, emptySet(), "local", "x"))
    }

    @Test
    fun fiveWrongPinsBlockEntryForAMinute() {
        var now = 1_000_000L
        // A restored count is kept below five, so the next failure still blocks.
        val limiter = PinAttemptLimiter(failures = 9, now = { now })
        limiter.failed()
        assertFalse(limiter.canAttempt())
        assertEquals(60L, limiter.remainingSeconds())
        // Failures while blocked don't lengthen the block; the seconds round up.
        now += 59_001
        repeat(5) { limiter.failed() }
        assertEquals(1L, limiter.remainingSeconds())
        now += 999
        assertTrue(limiter.canAttempt())
        repeat(4) { limiter.failed() }
        limiter.succeeded()
        limiter.failed()
        assertTrue(limiter.canAttempt())
    }
}
