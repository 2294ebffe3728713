/*
 * Asks ContentDownloadStorage for a stored download of the target; may return null.
 */
package com.obteto.androidtv

import android.content.Context
import android.net.Uri

internal fun localDownloadUri(
    appContext: Context,
    target: ContentDownloadTarget,
): Uri? = ContentDownloadStorage.availableDownload(appContext, target)
