/*
 * The PIN is required only when it is enabled, set and not bypassed, and the kind is listed.
 */
package com.obteto.androidtv

fun requiresParentalPin(enabled: Boolean, hasPin: Boolean, kind: String, bypass: Boolean = false): Boolean =
    enabled && hasPin && !bypass && kind in setOf("live", "guide", "movie", "movies", "series", "episode")
