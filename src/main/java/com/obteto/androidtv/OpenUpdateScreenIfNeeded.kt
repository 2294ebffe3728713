/*
 * Switches the screen to the update view when the browser update check returns true.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun openUpdateScreenIfNeeded(
    browserUpdateInfo: MutableState<JSONObject?>,
    updateStatus: MutableState<String>,
    screen: MutableState<String>,
) {
    if (checkBrowserUpdate(browserUpdateInfo, updateStatus)) {
        screen.value = "update"
    }
}
