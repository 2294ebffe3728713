/*
 * Empties the VOD buffer cache and also the Coil image loader's disk cache, when one exists.
 */
package com.obteto.androidtv

import android.content.Context
import coil.Coil

internal fun clearTemporaryCache(appContext: Context) {
    VodBufferCache.clear(appContext)
    val imageLoader = Coil.imageLoader(appContext)
    imageLoader.diskCache?.clear()
}
