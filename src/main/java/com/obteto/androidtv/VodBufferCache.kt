/*
 * Keeps one process-wide SimpleCache in the app cache directory, bounded by a least-recently-used
 * evictor. Both methods lock on this object, so creation and deletion can't overlap.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

internal object VodBufferCache {
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes.
     */
    private const val SIZE = 64L * 1024 * 1024
    private var cache: SimpleCache? = null

    @Synchronized
    fun get(context: Context): SimpleCache? {
        cache?.let { return it }
        val application = context.applicationContext
        // If construction throws, this returns null and callers must cope. Null is not kept, so
        // the next call tries again.
        val created = runCatching {
            SimpleCache(
                File(application.cacheDir, "vod-buffer"),
                LeastRecentlyUsedCacheEvictor(SIZE),
                StandaloneDatabaseProvider(application),
            )
        }.getOrNull()
        cache = created
        return created
    }

    @Synchronized
    fun clear(context: Context) {
        // The open instance is released before its folder is deleted, and the next get builds a
        // new one.
        cache?.release()
        cache = null
        val application = context.applicationContext
        val database = StandaloneDatabaseProvider(application)
        try {
            SimpleCache.delete(File(application.cacheDir, "vod-buffer"), database)
        } finally {
            // Closed even when delete throws.
            database.close()
        }
    }
}
