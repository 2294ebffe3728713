/*
 * Turns raw rating text into a number from 0 to 10, a one-decimal label and a star size for tight
 * layouts.
 */
package com.obteto.androidtv

import java.util.Locale

object RatingPresentation {
    fun value(raw: String): Double? {
        val parsed = raw.trim()
            .replace(',', '.')
            .removeSuffix("/10")
            .trim()
            .toDoubleOrNull()
        // Zero, negative, above-ten or non-finite values count as no rating, so "8,5/10" gives 8.5
        // and the label "8,5", while "0" gives "—".
        return parsed?.takeIf { it.isFinite() && it > 0.0 && it <= 10.0 }
    }

    fun label(raw: String): String =
        value(raw)?.let { String.format(Locale.forLanguageTag("es"), "%.1f", it) } ?: "—"

    fun compactStarSize(availableWidth: Float): Float {
        val usableWidth = if (availableWidth.isFinite()) availableWidth else 240f
        // Each of five stars gets a fifth of the width left after 52, kept within 4..13; 240 gives
        // 37.6, clamped to 13.
        return ((usableWidth - 52f) / 5f).coerceIn(4f, 13f)
    }
}
