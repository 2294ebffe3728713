/*
 * Builds a poster or backdrop cache key from a SHA-256 hash of origin and session plus kind, ID,
 * style and revision, so a new session or revision gives a new key.
 */
package com.obteto.androidtv

import java.security.MessageDigest

internal object ArtworkCache {
    fun key(
        origin: String,
        session: String?,
        kind: String,
        id: String,
        url: String,
        revision: Long,
    ): String? {
        val ownerKind = ContentKind.canonical(kind)
        // Null means no caching: no session, a blank ID, a kind other than movie or series, or a
        // URL outside the poster API.
        if (session.isNullOrBlank() || id.isBlank() || ownerKind !in setOf("movie", "series") ||
            !url.startsWith("/api/app/poster/")
        ) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((origin + "\n" + session).toByteArray())
            .joinToString("") { "".format(it) }
        val query = url.substringAfter('?', "")
        val style = if ("art=backdrop" in query.split(*charArrayOf())) "backdrop" else "poster"
        // Scope the key to the origin and session, not just the item ID.
        return "$digest:$ownerKind:$id:$style:$revision"
    }
}
