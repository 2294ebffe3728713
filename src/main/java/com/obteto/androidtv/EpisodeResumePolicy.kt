/*
 * Chooses which episode to resume and its start position from local and synced progress.
 */
package com.obteto.androidtv

import kotlin.collections.IndexedValue

object EpisodeResumePolicy {
    /**
     * Positive local time wins; otherwise synced time, clamped so negatives give 0.
     */
    fun timestamp(localPlaybackTime: Long, syncedProgressTime: Long): Long =
        localPlaybackTime.takeIf { it > 0L } ?: syncedProgressTime.coerceAtLeast(0L)

    fun select(
        episodeIds: List<String>,
        positions: Map<String, Long>,
        watched: Set<String>,
        playedAt: Map<String, Long>
    ): String? {
        val orderedIds = episodeIds.filter(String::isNotBlank).distinct()
        if (orderedIds.isEmpty()) return null
        // Newest playedAt wins; ties go to the later list position.
        val chronological = compareBy<IndexedValue<String>> { playedAt[it.value] ?: 0L }
            .thenBy { it.index }

        val latestTouched = orderedIds.withIndex()
            .filter { (playedAt[it.value] ?: 0L) > 0L }
            .filterNot { (positions[it.value] ?: 0L) <= 0L && it.value !in watched }
            .maxWithOrNull(chronological)
        if (latestTouched != null) {
            if (latestTouched.value !in watched) return latestTouched.value
            // For a watched latest episode, resume the first unwatched one after it, e.g. [a,b,c]
            // with b latest and watched gives c; if none, fall through.
            orderedIds.drop(latestTouched.index + 1).firstOrNull { it !in watched }?.let { return it }
        }

        return orderedIds.withIndex()
            .filter { (positions[it.value] ?: 0L) > 0L && it.value !in watched }
            .maxWithOrNull(chronological)
            ?.value
            ?: orderedIds.firstOrNull { it !in watched }
            ?: orderedIds.first()
    }
}
