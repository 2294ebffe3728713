package com.obteto.androidtv

import android.content.SharedPreferences
import java.security.MessageDigest

// The parental settings of the device, in the app's preferences (TvRecordings.parentalPolicy reads
// the same keys): on or off, the PIN's hash, what asks for it and the PIN attempts.

internal fun parentalControlOn(preferences: SharedPreferences) =
    preferences.getBoolean("protect_vod_with_pin", false)

internal fun hasParentalPin(preferences: SharedPreferences) =
    !preferences.getString("parental_pin_hash", "").isNullOrBlank()

internal fun parentalPinHash(pin: String): String =
    MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/** Until a selection is saved, the default one (every section whole) applies. */
internal fun readParentalSelection(preferences: SharedPreferences): ParentalSelection =
    if (!preferences.getBoolean("parental_selection_configured", false)) {
        ParentalSelection()
    } else {
        ParentalSelection(
            preferences.getStringSet("parental_whole_sections", emptySet()).orEmpty(),
            preferences.getStringSet("parental_blocked_channels", emptySet()).orEmpty(),
            preferences.getStringSet("parental_blocked_movies", emptySet()).orEmpty(),
            preferences.getStringSet("parental_blocked_series", emptySet()).orEmpty(),
        )
    }

/** False when the preferences could not be written. */
internal fun writeParentalSelection(preferences: SharedPreferences, selection: ParentalSelection): Boolean =
    preferences.edit()
        .putBoolean("parental_selection_configured", true)
        .putStringSet("parental_whole_sections", selection.wholeSections)
        .putStringSet("parental_blocked_channels", selection.channels)
        .putStringSet("parental_blocked_movies", selection.movies)
        .putStringSet("parental_blocked_series", selection.series)
        .commit()

/** The attempts kept over restarts, so a block lasts its minute. */
internal fun pinAttemptLimiter(preferences: SharedPreferences) = PinAttemptLimiter(
    preferences.getInt("parental_pin_failures", 0),
    preferences.getLong("parental_pin_blocked_until", 0L),
)

/** True when the PIN is the saved one; a wrong PIN counts against the limiter, and none is taken while it blocks. */
internal fun checkParentalPin(preferences: SharedPreferences, pin: String): Boolean {
    val limiter = pinAttemptLimiter(preferences)
    if (!limiter.canAttempt()) return false
    val right = parentalPinHash(pin) == preferences.getString("parental_pin_hash", "")
    if (right) limiter.succeeded() else limiter.failed()
    preferences.edit()
        .putInt("parental_pin_failures", limiter.failures)
        .putLong("parental_pin_blocked_until", limiter.blockedUntil)
        .apply()
    return right
}
