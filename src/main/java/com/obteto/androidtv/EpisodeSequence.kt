/*
 * Finds the episode after currentId in season-then-number order, or null if it is last or absent.
 */
package com.obteto.androidtv

fun nextEpisodeId(episodes: List<EpisodeOrder>, currentId: String): String? {
    // Duplicate ids keep their first entry.
    val ordered = episodes
        .distinctBy(EpisodeOrder::id)
        .sortedWith(compareBy(EpisodeOrder::season).thenBy(EpisodeOrder::number))
    val currentIndex = ordered.indexOfFirst { it.id == currentId }
    if (currentIndex < 0) return null
    return ordered.getOrNull(currentIndex + 1)?.id
}
