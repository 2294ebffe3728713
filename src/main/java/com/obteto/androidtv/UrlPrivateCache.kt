package com.obteto.androidtv

import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheSpan
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.ContentMetadataMutations
import java.io.File
import java.util.NavigableSet

class UrlPrivateCache(private val delegate: Cache) : Cache {
    override fun getCacheSpace(): Long = delegate.cacheSpace
    override fun release() = delegate.release()
    override fun addListener(k: String, l: Cache.Listener) = delegate.addListener(k, l)
    override fun removeListener(k: String, l: Cache.Listener) = delegate.removeListener(k, l)
    override fun getCachedSpans(k: String): NavigableSet<CacheSpan> = delegate.getCachedSpans(k)
    override fun getKeys(): Set<String> = delegate.keys
    override fun getCachedBytes(k: String, p: Long, l: Long) = delegate.getCachedBytes(k, p, l)
    override fun startFile(k: String, p: Long, l: Long) = delegate.startFile(k, p, l)
    override fun getUid(): Long = delegate.uid
    override fun startReadWrite(k: String, p: Long, l: Long) = delegate.startReadWrite(k, p, l)
    override fun startReadWriteNonBlocking(k: String, p: Long, l: Long) = delegate.startReadWriteNonBlocking(k, p, l)
    override fun commitFile(f: File, l: Long) = delegate.commitFile(f, l)
    override fun releaseHoleSpan(h: CacheSpan) = delegate.releaseHoleSpan(h)
    override fun removeResource(k: String) = delegate.removeResource(k)
    override fun removeSpan(s: CacheSpan) = delegate.removeSpan(s)
    override fun isCached(k: String, p: Long, l: Long) = delegate.isCached(k, p, l)
    override fun getCachedLength(k: String, p: Long, l: Long) = delegate.getCachedLength(k, p, l)
    override fun getContentMetadata(k: String): ContentMetadata = delegate.getContentMetadata(k)
    override fun applyContentMetadataMutations(key: String, mutations: ContentMetadataMutations) {
        // Do not persist redirected locations.
        ContentMetadataMutations.setRedirectedUri(mutations, null)
        delegate.applyContentMetadataMutations(key, mutations)
    }
}
