package com.obteto.androidtv

import android.content.Context

internal fun chooseDownloadDestination(
    volumeId: String?,
    appContext: Context
): ContentDownloadStorage.Options {
    // A null volumeId selects the default storage.
    if (volumeId == null) {
        ContentDownloadStorage.selectDefault(appContext)
    } else {
        ContentDownloadStorage.selectVolume(appContext, volumeId)
    }
    // Re-read after selecting so the result reflects the new choice.
    return ContentDownloadStorage.options(appContext)
}
