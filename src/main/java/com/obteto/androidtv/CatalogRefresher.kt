/*
 * Fetches catalog sections through an injected request function, first asking the server to
 * invalidate its lists; ALL expands to the three concrete sections, so its empty path is never
 * requested. The throttle timestamp lives in each instance, so throttling only spans calls on the
 * same object.
 */
package com.obteto.androidtv

import java.util.concurrent.CancellationException

internal class CatalogRefresher<T>(
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val rateLimited: (Throwable) -> Boolean = { false },
    private val request: suspend (String, String) -> T,
) {
    private var lastInvalidationMs: Long? = null
    private suspend fun invalidate(path: String) {
        // Cancellation is rethrown before the generic catch so it is never swallowed; other
        // failures are dropped only when rateLimited accepts them.
        try { request(path, "POST") } catch (caught: CancellationException) { throw caught
        } catch (caught: Exception) { if (!rateLimited(caught)) throw caught }
    }

    suspend fun refresh(section: CatalogSection): Map<CatalogSection, T> {
        // Server-side list invalidation is requested at most once every 30 seconds.
        if (lastInvalidationMs?.let { clockMs() - it < 30_000L } != true) {
            // Stamped only after invalidate returns, so a thrown failure lets the next call retry
            // at once.
            invalidate("/api/app/refresh-lists"); lastInvalidationMs = clockMs() }
        val sections = if (section == CatalogSection.ALL)
            listOf(CatalogSection.TV, CatalogSection.MOVIES, CatalogSection.SERIES) else listOf(section)
        return sections.associateWith { request(it.path, "GET") }
    }

    suspend fun refreshEpg(): T {
        invalidate("/api/app/refresh-epg")
        return request("/api/app/epg", "GET")
    }
}
