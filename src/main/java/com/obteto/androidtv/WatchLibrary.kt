/*
 * Builds an account's watch states from raw preference entries and answers state queries for
 * movies, episodes and whole series. fromPreferences makes two passes: first it records watched
 * flags and each series' episode id set, then it marks any key with a positive saved position as
 * in progress. The second pass runs after the first, so a saved position overrides a watched flag
 * for the same key. state reads the resulting map and derives a series' state from its episodes.
 */
package com.obteto.androidtv

/** Biblioteca de visto derivada de los valores de preferencias de la app. */
data class WatchLibrary(
    val items: Map<WatchContentKey, WatchState> = emptyMap(),
    /** serieId → ids de episodio de la serie. */
    val seriesEpisodes: Map<String, Set<String>> = emptyMap(),
) {
    fun state(kind: String, id: String, seriesId: String = ""): WatchState = when (ContentKind.canonical(kind)) {
        "series" -> {
            val episodes = seriesEpisodes[id].orEmpty()
            // A series counts as watched only when its known episode set is non-empty and every
            // one of those episodes, keyed under this series, is WATCHED; an empty or missing set
            // never yields WATCHED.
            if (episodes.isNotEmpty() && episodes.all { eid ->
                    items[WatchContentKey("episode", eid, id)] == WatchState.WATCHED
                }
            ) {
                WatchState.WATCHED
            } else if (items.any { (k, s) -> k.kind == "episode" && k.seriesId == id && s != WatchState.UNSEEN }) {
                WatchState.IN_PROGRESS
            } else {
                WatchState.UNSEEN
            }
        }
        else -> items[WatchContentKey(ContentKind.canonical(kind), id, seriesId)] ?: WatchState.UNSEEN
    }

    companion object {
        /** Deriva el estado desde los preferences con el prefijo de cuenta ya aplicado. */
        fun fromPreferences(values: Map<String, Any?>, accountPrefix: String): WatchLibrary {
            val items = mutableMapOf<WatchContentKey, WatchState>()
            val seriesEpisodes = mutableMapOf<String, Set<String>>()
            for ((raw, value) in values) {
                // Entries belonging to other accounts are skipped; only boolean true counts as
                // watched.
                if (!raw.startsWith(accountPrefix)) continue
                val key = raw.removePrefix(accountPrefix)
                when {
                    key.startsWith("movie_watched_") && value == true ->
                        items[WatchContentKey("movie", key.removePrefix("movie_watched_"))] = WatchState.WATCHED
                    key.startsWith("episode_watched_") && value == true ->
                        episodeKey(key.removePrefix("episode_watched_"))?.let { items[it] = WatchState.WATCHED }
                    key.startsWith("series_episode_ids_") && value is Set<*> ->
                        seriesEpisodes[key.removePrefix("series_episode_ids_")] =
                            value.filterIsInstance<String>().filter(String::isNotBlank).toSet()
                }
            }
            // Una posición guardada mayor que cero marca el contenido como en curso.
            for ((raw, value) in values) {
                // Values that are not Long, such as an Int, count as zero here and are skipped.
                if (!raw.startsWith(accountPrefix) || ((value as? Long) ?: 0L) <= 0L) continue
                val key = raw.removePrefix(accountPrefix)
                when {
                    key.startsWith("movie_position_") ->
                        items[WatchContentKey("movie", key.removePrefix("movie_position_"))] = WatchState.IN_PROGRESS
                    key.startsWith("episode_position_") ->
                        episodeKey(key.removePrefix("episode_position_"))?.let { items[it] = WatchState.IN_PROGRESS }
                }
            }
            return WatchLibrary(items, seriesEpisodes)
        }

        private fun episodeKey(ids: String): WatchContentKey? {
            val parts = ids.split('_', limit = 2)
            // The split uses limit 2, so only the first underscore separates the ids. For example,
            // "s1_e_2" gives series "s1" and episode "e_2", while "s1" or "_e" gives null.
            return if (parts.size != 2 || parts.any(String::isBlank)) null
            else WatchContentKey("episode", parts[1], parts[0])
        }
    }
}
