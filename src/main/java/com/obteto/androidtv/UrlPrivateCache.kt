/*
 * Wraps another media3 Cache and passes every call straight to it, with one exception: metadata
 * updates have their redirected URI cleared before they reach the wrapped cache. Spans, keys,
 * files, listeners, locks and release all act on the wrapped instance, so this object and the
 * delegate share one cache state. Any code that writes metadata through this wrapper stores the
 * content under its key, but no redirect target is saved with it.
 */
package com.obteto.androidtv

import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheSpan
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.ContentMetadataMutations
import java.io.File
import java.util.NavigableSet

class UrlPrivateCache(private val delegate: Cache) : Cache {
    override fun getCacheSpace(): Long = delegate.cacheSpace
    /**
     * This releases the wrapped cache too. Don't release the delegate again after this.
     */
    override fun release() = delegate.release()
    override fun addListener(key: String, listener: Cache.Listener) = delegate.addListener(key, listener)
    override fun removeListener(key: String, listener: Cache.Listener) = delegate.removeListener(key, listener)
    override fun getCachedSpans(key: String): NavigableSet<CacheSpan> = delegate.getCachedSpans(key)
    override fun getKeys(): Set<String> = delegate.keys
    override fun getCachedBytes(key: String, position: Long, length: Long) = delegate.getCachedBytes(key, position, length)
    override fun startFile(key: String, position: Long, length: Long) = delegate.startFile(key, position, length)
    override fun getUid(): Long = delegate.uid
    override fun startReadWrite(key: String, position: Long, length: Long) = delegate.startReadWrite(key, position, length)
    override fun startReadWriteNonBlocking(key: String, position: Long, length: Long) = delegate.startReadWriteNonBlocking(key, position, length)
    override fun commitFile(file: File, length: Long) = delegate.commitFile(file, length)
    override fun releaseHoleSpan(holeSpan: CacheSpan) = delegate.releaseHoleSpan(holeSpan)
    override fun removeResource(key: String) = delegate.removeResource(key)
    override fun removeSpan(span: CacheSpan) = delegate.removeSpan(span)
    override fun isCached(key: String, position: Long, length: Long) = delegate.isCached(key, position, length)
    override fun getCachedLength(key: String, position: Long, length: Long) = delegate.getCachedLength(key, position, length)
    override fun getContentMetadata(key: String): ContentMetadata = delegate.getContentMetadata(key)
    /**
     * The mutations object is changed in place, so the caller's instance also loses its redirect
     * entry after this call.
     */
    override fun applyContentMetadataMutations(key: String, mutations: ContentMetadataMutations) {
        // Do not persist redirected locations.
        ContentMetadataMutations.setRedirectedUri(mutations, null)
        delegate.applyContentMetadataMutations(key, mutations)
    }
}
