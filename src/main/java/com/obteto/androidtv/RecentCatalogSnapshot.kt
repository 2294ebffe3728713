/*
 * Wraps catalogue JSON in a text snapshot tied to a session and a save time, and gives it back
 * only to that same session within two hours. encode writes a SHA-256 hex fingerprint of the
 * session, the time and the JSON on three lines, and restore splits them back and checks each one.
 */
package com.obteto.androidtv

import java.security.MessageDigest

internal object RecentCatalogSnapshot {
    private const val MAX_HEADER_CHARS = 85
    private const val MAX_BYTES = 256 * 1024
    private const val MAX_AGE_MS = 2 * 60 * 60 * 1000L

    fun encode(session: String, now: Long, json: String): String? {
        if (session.isBlank() || now <= 0 || json.isBlank() || json.length > MAX_BYTES) return null
        if (json.toByteArray(Charsets.UTF_8).size > MAX_BYTES) return null
        return "${fingerprint(session)}\n$now\n$json"
    }

    fun restore(session: String, now: Long, stored: String): String? {
        // The header is 64 hex characters, a newline, a millisecond time of about 13 digits and a
        // newline, so 85 covers it.
        if (session.isBlank() || stored.length > MAX_BYTES + MAX_HEADER_CHARS) return null
        // A limit of 3 keeps any newlines inside the JSON in the third part.
        val parts = stored.split('\n', limit = 3)
        if (parts.size != 3 || parts[0] != fingerprint(session)) return null
        val savedAt = parts[1].toLongOrNull() ?: return null
        // A save time later than now is rejected, as is one that is two hours old or more.
        if (savedAt <= 0 || savedAt > now || now - savedAt >= MAX_AGE_MS) return null
        val json = parts[2]
        if (json.isBlank() || json.toByteArray(Charsets.UTF_8).size > MAX_BYTES) return null
        return json
    }

    private fun fingerprint(session: String): String =
        MessageDigest.getInstance("SHA-256").digest(session.toByteArray(Charsets.UTF_8))
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
}
