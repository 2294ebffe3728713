/*
 * Builds the map of entries that manually marks a movie or episode: the position entry is always
 * null, and the watched entry is true or null.
 */
package com.obteto.androidtv

object ManualWatchEdit {
    fun changes(prefix: String, kind: String, id: String, seriesId: String, watched: Boolean): Map<String, Boolean?> {
        require(kind == "movie" || kind == "episode")
        require(id.isNotBlank() && (kind != "episode" || seriesId.isNotBlank()))
        // Episodes are keyed by series and episode; for example, seriesId "s1" and id "3" give the
        // suffix "s1_3".
        val suffix = if (kind == "episode") "${seriesId}_$id" else id
        // Permitir estado real desconocido sin convertirlo a no visto.
        return mapOf(prefix + kind + "_position_" + suffix to null, prefix + kind + "_watched_" + suffix to if (watched) true else null)
    }
}
