/*
 * Wraps the download-destination choice as a function object that takes the chosen destination
 * string, so it can be held as a plain (String) -> Unit callback.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChooseDownloadDestinationAction(
    private val scope: CoroutineScope,
    private val changingDownloadFolder: MutableState<Boolean>,
    private val appContext: Context,
    private val downloadStorage: MutableState<ContentDownloadStorage.Options>,
    private val settingsStatus: MutableState<String>,
) : (String) -> Unit {
    /**
     * Passes the received destination with the captured scope, context and state holders to
     * chooseDownloadDestination.
     */
    override fun invoke(destination: String) {
        chooseDownloadDestination(
            scope = scope,
            changingDownloadFolder = changingDownloadFolder,
            appContext = appContext,
            downloadStorage = downloadStorage,
            settingsStatus = settingsStatus,
            destination = destination,
        )
    }
}
