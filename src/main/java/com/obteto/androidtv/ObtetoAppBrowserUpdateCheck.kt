/*
 * Checks for a browser update and, if one is available, switches the screen to "update". It does
 * so only while the session token still matches the one passed in and the user is on "home". The
 * update must also be required, or its version must differ from the one the user dismissed.
 * Failures other than cancellation leave a Spanish status message pointing to Ajustes.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun checkBrowserUpdateNotice(
    session: String,
    browserUpdateInfo: MutableState<JSONObject?>,
    updateStatus: MutableState<String>,
    currentScreen: State<String>,
    dismissedBrowserUpdateVersion: MutableState<String?>,
    screen: MutableState<String>
) {
    try {
        val available = checkBrowserUpdate(browserUpdateInfo, updateStatus)
        if (
            available &&
            ObtetoApi.token == session &&
            currentScreen.value == "home" &&
            (browserUpdateInfo.value?.optBoolean("required") == true ||
                browserUpdateInfo.value?.optString("version") != dismissedBrowserUpdateVersion.value)
        ) {
            screen.value = "update"
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a failed
        // check.
        throw error
    } catch (_: Exception) {
        updateStatus.value = "No se pudo comprobar si hay una nueva versión. Puedes intentarlo desde Ajustes."
    }
}
