/*
 * Runs downloadUpdate and turns any ordinary exception into a message in updateStatus. Coroutine
 * cancellation still passes through.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun downloadUpdateOrReport(
    isTelevision: Boolean,
    appContext: Context,
    downloadingUpdate: MutableState<Boolean>,
    browserUpdateInfo: MutableState<JSONObject?>,
    updateStatus: MutableState<String>
) {
    try {
        downloadUpdate(
            isTelevision,
            appContext,
            downloadingUpdate,
            browserUpdateInfo,
            updateStatus
        )
    } catch (error: CancellationException) {
        // Rethrown so a cancelled caller stops, instead of a failure message being shown.
        throw error
    } catch (error: Exception) {
        updateStatus.value = clientFailureMessage(error, "No se pudo abrir la descarga.")
    }
}
