/*
 * Chooses what to play and posts it to the play endpoint. Returns the source URL paired with the
 * response's format, or null when nothing is selected.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun resolvePlaybackSource(
    selectedLiveChannel: MutableState<Entry?>,
    vodPlaybackRequest: MutableState<JSONObject?>,
    playingLocalDownload: MutableState<Boolean>
): Pair<String, String>? {
    // A selected live channel wins; otherwise the VOD request, unless a local download is playing
    val request = selectedLiveChannel.value?.let {
        JSONObject().put("kind", "live").put("id", it.id)
    } ?: vodPlaybackRequest.value?.takeUnless { playingLocalDownload.value }
    if (request == null) return null
    val response = ObtetoApi.request("/api/app/play", "POST", request)
    val source = playbackSourceUrl(response.optString("url"))
    // A URL that is blank after playbackSourceUrl gives null, not a pair whose first value is
    // empty.
    return source.takeIf { it.isNotBlank() }?.let { it to response.optString("format") }
}
