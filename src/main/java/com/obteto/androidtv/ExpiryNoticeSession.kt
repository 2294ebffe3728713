/*
 * Parses expiry settings from a user JSON object and keeps the server clock reading with the
 * device's monotonic time at parse, so later calls estimate server time from elapsed realtime
 * instead of the wall clock.
 */
package com.obteto.androidtv

import android.os.SystemClock
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

data class ExpiryNoticeSession(
    val expiresAt: Long,
    val serverAt: Long,
    val receivedAt: Long,
    val options: ExpiryNoticeOptions
) {
    fun message(elapsedNow: Long): String? {
        // Server time advanced by the monotonic time elapsed since it was received
        val now = serverAt + (elapsedNow - receivedAt).coerceAtLeast(0L)
        return ExpiryNoticePolicy.message(
            expiresAt,
            now,
            options,
            ZoneId.systemDefault()
        )
    }

    companion object {
        fun fromUser(user: JSONObject): ExpiryNoticeSession? {
            val notices = user.optJSONObject("expiryNotices") ?: return null
            val expiresAt = runCatching {
                // A missing or non-ISO-8601 expiresAt throws here, which yields null.
                Instant.parse(user.optString("expiresAt")).toEpochMilli()
            }.getOrNull() ?: return null
            // A missing serverNow reads as 0 and is rejected below.
            val serverAt = notices.optLong("serverNow")
            if (serverAt <= 0L || expiresAt <= serverAt) return null
            return ExpiryNoticeSession(
                expiresAt,
                serverAt,
                SystemClock.elapsedRealtime(),
                ExpiryNoticeOptions(
                    notices.optBoolean("days15"),
                    notices.optBoolean("days7"),
                    notices.optBoolean("hours48")
                )
            )
        }
    }
}
