/*
 * Sets up startup state and acts as Coil's image-loader factory, so Coil builds its shared loader
 * from newImageLoader. On API 22 alone, startup installs LegacyHttps and images load through a
 * LegacyHttps client.
 */
package com.obteto.androidtv

import android.app.Application
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

class ObtetoApplication : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        ObtetoApi.useRecentCatalogSnapshots(
            getSharedPreferences("recent_catalog_pages", MODE_PRIVATE),
        )
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            LegacyHttps.install(this)
        }
    }

    /**
     * The memory cache takes 15% of the memory available to the app, and the disk cache holds up
     * to 64 MiB in cache/image_cache.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this).apply {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            okHttpClient { LegacyHttps.clientBuilder().build() }
        }
    }
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
        .diskCache {
            DiskCache.Builder()
                .directory(cacheDir.resolve("image_cache"))
                .maxSizeBytes(64L * 1024 * 1024)
                .build()
        }
        .build()
}
