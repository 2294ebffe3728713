/*
 * Switches where downloads are stored and reports the storage options that result. The blocking
 * overload selects either the default or a named volume in ContentDownloadStorage, then reads its
 * options back. The coroutine overload runs that work on the IO dispatcher behind a busy flag. It
 * then writes the options and a status message into Compose state.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun chooseDownloadDestination(
    volumeId: String?,
    appContext: Context
): ContentDownloadStorage.Options {
    // A null volume id means the default destination.
    if (volumeId == null) {
        ContentDownloadStorage.selectDefault(appContext)
    } else {
        ContentDownloadStorage.selectVolume(appContext, volumeId)
    }
    // The options are read after the selection, so the returned value shows what storage now
    // holds.
    return ContentDownloadStorage.options(appContext)
}

/**
 * The settings' choice: [destination] is a volume id, or DEFAULT_DESTINATION for the device's
 * Descargas/Obteto. Saved off the main thread, one change at a time; settingsStatus tells the outcome.
 */
internal fun chooseDownloadDestination(
    scope: CoroutineScope,
    changingDownloadFolder: MutableState<Boolean>,
    appContext: Context,
    downloadStorage: MutableState<ContentDownloadStorage.Options>,
    settingsStatus: MutableState<String>,
    destination: String,
) {
    // A request made while a change is running is dropped, not queued.
    if (changingDownloadFolder.value) return
    changingDownloadFolder.value = true
    scope.launch {
        try {
            downloadStorage.value = withContext(Dispatchers.IO) {
                // For example, a destination equal to DEFAULT_DESTINATION becomes null, so the
                // default branch runs.
                chooseDownloadDestination(destination.takeUnless { it == ContentDownloadStorage.DEFAULT_DESTINATION }, appContext)
            }
            settingsStatus.value = "Las descargas se guardarán en " +
                "${downloadStorage.value.externalLabel ?: ContentDownloadStorage.DEFAULT_DESTINATION}."
        } catch (error: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of showing up as a failure
            // message.
            throw error
        } catch (error: Exception) {
            settingsStatus.value = clientFailureMessage(error, "No se pudo cambiar el destino de las descargas.")
        } finally {
            // Clearing the flag in finally means success, failure and cancellation all allow the
            // next change.
            changingDownloadFolder.value = false
        }
    }
}
