/*
 * Asks the app API to play a live entry and returns its stream URL paired with the format string,
 * or null if the URL comes back blank.
 */
package com.obteto.androidtv

import org.json.JSONObject

internal suspend fun livePreviewSource(entry: Entry): Pair<String, String>? {
    val response = ObtetoApi.request(
        "/api/app/play",
        "POST",
        JSONObject().put("kind", "live").put("id", entry.id)
    )
    val streamUrl = playbackSourceUrl(response.optString("url"))
        .takeIf { it.isNotBlank() }
        ?: return null
    return streamUrl to response.optString("format")
}
