/*
 * Picks the expiry notice text for a given moment by comparing local calendar dates in the given
 * zone with dates derived from the expiry instant; DURATION_MS is how long the UI keeps a notice
 * on screen.
 */
package com.obteto.androidtv

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object ExpiryNoticePolicy {
    const val DURATION_MS = 10_000L

    fun message(
        expiresAt: Long,
        now: Long,
        options: ExpiryNoticeOptions,
        zone: ZoneId
    ): String? {
        // No notice for an unknown clock or an expiry already reached.
        if (now <= 0L || expiresAt <= now) return null
        val expiresAtTime = Instant.ofEpochMilli(expiresAt)
        val expiry = expiresAtTime.atZone(zone).toLocalDate()
        val current = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Notices match on the local calendar day, not on exact time spans
        return when {
            options.days15 && current == expiry.minusDays(15) -> "Tu cuenta expira en 15 días"
            options.days7 && current == expiry.minusDays(7) -> "Tu cuenta expira en 7 días"
            // E.g. expiry at 10:00 on day D matches all of day D-2, from 58 to 34 hours before
            // expiry.
            options.hours48 &&
                current == expiresAtTime.minus(48, ChronoUnit.HOURS).atZone(zone).toLocalDate() ->
                "Tu cuenta expira en 48 horas"
            else -> null
        }
    }
}
