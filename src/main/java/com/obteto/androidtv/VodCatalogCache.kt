/*
 * An in-memory LRU store of response text keyed by request path. It holds entries for one session
 * only, and each entry lasts ttl milliseconds. Read generation() before starting a request and
 * pass that value to put. If any clear happened in between, the put is dropped.
 */
package com.obteto.androidtv

class VodCatalogCache(
    private val ttl: Long = 30_000L,
    private val capacity: Int = 12
) {
    private data class Value(val text: String, val time: Long)

    /**
     * Uses access order, so get moves an entry to the end and the first key is the least recently
     * used.
     */
    private val values = LinkedHashMap<String, Value>(16, 0.75f, true)
    private var owner: String? = null
    private var epoch = 0L

    @Synchronized
    fun generation(): Long = epoch

    // Only the first page of the movie or series catalog is cached.
    private fun allowed(path: String): Boolean =
        path.startsWith("/api/app/vod?") && path.substringAfter('?').split('&').run {
            // Tokens must match exactly. For example, "kind=series&page=1" passes, but "page=10"
            // does not count as page=1.
            contains("page=1") && any { it == "kind=movies" || it == "kind=series" }
        }

    @Synchronized
    fun clear() {
        values.clear()
        epoch += 1L
    }

    @Synchronized
    fun get(session: String?, path: String, now: Long): String? {
        // Any change of session, including to null, wipes the entries and raises the epoch, so
        // puts started under the old session are refused.
        if (owner != session) {
            clear()
            owner = session
        }
        if (session.isNullOrBlank() || !allowed(path)) return null
        val value = values[path] ?: return null
        // A time earlier than the stored one counts as expired. With ttl 30000 and an entry stored
        // at 1000, a read at 31000 misses.
        if (now < value.time || now - value.time >= ttl) {
            values.remove(path)
            return null
        }
        return value.text
    }

    @Synchronized
    fun put(session: String?, path: String, text: String, now: Long, generation: Long) {
        // Bodies longer than 262,144 characters are not stored.
        if (session.isNullOrBlank() || session != owner || epoch != generation || !allowed(path) || text.length > 262_144) return
        values[path] = Value(text, now)
        // Removes the oldest entries until at most capacity remain.
        while (values.size > capacity) values.remove(values.keys.first())
    }
}
