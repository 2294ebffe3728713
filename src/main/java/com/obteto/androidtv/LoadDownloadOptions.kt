/*
 * Reads the current download storage options without changing the selected destination.
 */
package com.obteto.androidtv

import android.content.Context

internal fun loadDownloadOptions(appContext: Context): ContentDownloadStorage.Options = ContentDownloadStorage.options(appContext)
