/*
 * Requests live playback for an entry and returns the resolved source URL with the reported
 * format.
 */
package com.obteto.androidtv

import java.io.IOException
import org.json.JSONObject

internal suspend fun liveChannelSource(entry: Entry): Pair<String, String> {
    val playback = ObtetoApi.request(
        "/api/app/play",
        method = "POST",
        body = JSONObject().put("kind", "live").put("id", entry.id)
    )
    val url = playback.optString("url")
    // Blank resolved source throws IOException rather than returning empty.
    val source = playbackSourceUrl(url).ifBlank {
        throw IOException("No se pudo iniciar este canal.")
    }
    return source to playback.optString("format")
}
