/*
 * Caches response text by path for one session, in an access-ordered map capped at capacity. Each
 * read first compares the session with the current owner and wipes the cache on a change. A write
 * is kept only if it passes the generation read before fetching, so results fetched before a clear
 * are discarded.
 */
package com.obteto.androidtv

import kotlin.collections.first
import kotlin.text.Regex
import kotlin.text.isNullOrBlank

/**
 * Short-lived, per-session cache limited to VOD detail paths and recent-release paths.
 */
class DetailMetadataCache(private val ttl: Long = 120_000, private val capacity: Int = 16, private val recentSnapshotTtl: Long = 600_000) {
    /**
     * Incremented by each clear; a put must pass the value returned by generation() to be stored.
     */
    private var epoch = 0L
    private var owner: String? = null
    /**
     * Access order is on, so each read moves its entry to the end and the first key is the least
     * recently used.
     */
    private val values = LinkedHashMap<String, Cached>(16, 0.75f, true)

    private fun allowed(path: String): Boolean =
        Regex("""/api/app/vod/(movies|series)/[0-9]+""").matches(path) ||
        PortalReleases.isRecentPath(path)

    @Synchronized fun generation(): Long = epoch

    @Synchronized fun clear() { values.clear(); epoch++ }

    @Synchronized fun get(session: String?, path: String, now: Long): String? =
        read(session, path, now, ttl)

    /** Older snapshot (up to recentSnapshotTtl) for recent-release paths only. */
    @Synchronized fun recentSnapshot(session: String?, path: String, now: Long): String? =
        if (PortalReleases.isRecentPath(path)) read(session, path, now, recentSnapshotTtl) else null

    private fun read(session: String?, path: String, now: Long, maxAge: Long): String? {
        // A different session, null included, wipes everything and bumps epoch, which also
        // invalidates puts still in flight.
        if (owner != session) { clear(); owner = session }
        if (session.isNullOrBlank() || !allowed(path)) return null
        val value = values[path] ?: return null
        // Example with the defaults: a recent path entry that is 300000 ms old is under the 600000
        // limit, so it is kept. get (maxAge 120000) returns null for it, while recentSnapshot
        // returns the text.
        val limit = if (PortalReleases.isRecentPath(path)) maxOf(ttl, recentSnapshotTtl) else ttl
        if (now < value.at || now - value.at >= limit) { values.remove(path); return null }
        return value.text.takeIf { now - value.at < maxAge }
    }

    @Synchronized fun put(session: String?, path: String, text: String, now: Long, generation: Long) {
        // owner is only set by a read, so a put for a session that has not read yet is dropped.
        if (session.isNullOrBlank() || session != owner || generation != epoch || !allowed(path)) return
        values[path] = Cached(text, now)
        // Evicts least recently used entries until the size is back at capacity.
        while (values.size > capacity) values.remove(values.keys.first())
    }

    private data class Cached(val text: String, val at: Long)
}
