/*
 * Checks the fields of an edge APK update offer and turns them into an AppUpdateEdgeTarget, or
 * null. Each rule is a require inside runCatching, so the first failed rule, or any exception such
 * as a URI parse error, gives null instead of throwing.
 */
package com.obteto.androidtv

import java.net.URI
import java.util.Locale
import kotlin.text.Regex

internal object AppUpdateEdgePolicy {
    /**
     * Sixteen minutes in milliseconds, the furthest ahead an offer may expire.
     */
    private const val MAX_VALIDITY_MS = 16L * 60L * 1_000L
    private const val MAX_SIZE = 150L * 1024L * 1024L
    private val domain = Regex("")
    private val ticket = Regex("^/api/panel-apk/download/[A-Za-z0-9_-]{43}$")

    fun target(
        protocol: String,
        url: String,
        sha256: String,
        size: Long,
        expiresAt: Long,
        now: Long,
        policySha256: String = "",
    ): AppUpdateEdgeTarget? = runCatching {
        require(protocol == "node-apk-v1" && size in 4..MAX_SIZE)
        require(sha256.matches(Regex("")))
        require(policySha256.isBlank() || policySha256.equals(sha256, ignoreCase = true))
        // The offer must still be live and end within the window: with now = 0, expiresAt = 960000
        // passes and 960001 fails.
        require(expiresAt > now && expiresAt - now <= MAX_VALIDITY_MS)
        val parsed = URI(url)
        val host = parsed.host.orEmpty()
        // Port, user info, queries, fragments, and local names are outside the allowlist.
        require(parsed.scheme == "https" && parsed.port == -1)
        require(parsed.rawUserInfo == null && parsed.rawQuery == null && parsed.rawFragment == null)
        require(
            host.matches(domain) && !parsed.host.endsWith(".localhost", true) &&
                !parsed.host.endsWith(".local", true),
        )
        require(parsed.rawPath.orEmpty().matches(ticket))
        // The hash is lowercased with Locale.ROOT, so mixed-case input yields one form.
        AppUpdateEdgeTarget(url, sha256.lowercase(Locale.ROOT), size)
    }.getOrNull()
}
