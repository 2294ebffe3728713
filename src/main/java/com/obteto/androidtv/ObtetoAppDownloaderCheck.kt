/*
 * Stores in hasDownloader whether AppUpdateLauncher reports a downloader for the given context.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun checkDownloaderAvailable(
    appContext: Context,
    hasDownloader: MutableState<Boolean>
) {
    hasDownloader.value = AppUpdateLauncher.hasDownloader(appContext)
}
