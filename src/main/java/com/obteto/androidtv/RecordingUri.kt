/*
 * Maps a recording to the Uri of its stored file, by file name.
 */
package com.obteto.androidtv

import android.content.Context
import android.net.Uri

internal fun recordingUri(appContext: Context, item: TvRecording): Uri {
    return ContentDownloadStorage.recordedUri(appContext, item.fileName)
}
