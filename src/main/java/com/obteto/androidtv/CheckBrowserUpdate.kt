package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Asks the portal for the published version (GET /api/app/update; the portal compares it with the
 * X-App-Version sent). Returns true and keeps the reply (version, required, notes, fileName, size,
 * sha256, the download grant path and its edge copy) when a newer version is available.
 */
internal suspend fun checkBrowserUpdate(
    browserUpdateInfo: MutableState<JSONObject?>,
    updateStatus: MutableState<String>,
): Boolean {
    val info = ObtetoApi.request("/api/app/update")
    val available = info.optBoolean("available")
    browserUpdateInfo.value = info.takeIf { available }
    updateStatus.value = if (available) {
        "Nueva versión disponible: ${info.optString("version")}."
    } else {
        "Tienes la última versión ($APP_VERSION)."
    }
    return available
}
