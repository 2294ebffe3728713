/*
 * Decides which live channels, movies and series require a parental PIN, and produces updated
 * immutable selections. section() folds item kinds into three sections. blocks() checks
 * whole-section flags before the per-section id sets. key() builds the unlock token that
 * needsPin() looks up in the unlocked set.
 */
package com.obteto.androidtv

data class ParentalSelection(
    val wholeSections: Set<String> = setOf("live", "movies", "series"),
    val channels: Set<String> = emptySet(),
    val movies: Set<String> = emptySet(),
    val series: Set<String> = emptySet()
) {
    /**
     * An unknown kind yields null, so blocks() returns false, key() returns "" and the
     * with-methods return this unchanged.
     */
    fun section(kind: String): String? = when (kind) {
        "live", "guide" -> "live"
        "movies", "movie" -> "movies"
        "series", "episode" -> "series"
        else -> null
    }

    fun ids(kind: String): Set<String> = when (section(kind)) {
        "live" -> channels
        "movies" -> movies
        "series" -> series
        else -> emptySet()
    }

    fun blocks(kind: String, id: String = "", parentSeries: String = ""): Boolean {
        val section = section(kind) ?: return false
        if (section in wholeSections) return true
        if (id.isBlank()) return false
        // An episode with no parent series cannot be matched by id, so it is blocked whenever any
        // series is selected. For example, series={"s1"} and a blank parent give true.
        if (kind == "episode" && parentSeries.isBlank()) return series.isNotEmpty()
        val resolved = if (kind == "episode") parentSeries else id
        return resolved in ids(section)
    }

    fun key(kind: String, id: String = "", parentSeries: String = ""): String {
        val section = section(kind) ?: return ""
        // The wildcard key means one unlock covers every item in the section.
        if (section in wholeSections) return "$section:*"
        // Episodes reuse their series key, so unlocking one episode unlocks its whole series. An
        // episode with no parent series gets its own key.
        val resolved = if (kind == "episode") parentSeries.ifBlank { "unknown-episode-$id" } else id
        return "$section:$resolved"
    }

    /**
     * This short-circuits, so blocks() and key() run only when the feature is enabled and a PIN
     * exists.
     */
    fun needsPin(enabled: Boolean, hasPin: Boolean, unlocked: Set<String>, kind: String, id: String = "", parentSeries: String = ""): Boolean =
        enabled && hasPin && blocks(kind, id, parentSeries) && key(kind, id, parentSeries) !in unlocked

    fun withWholeSection(kind: String, checked: Boolean): ParentalSelection {
        val section = section(kind) ?: return this
        return copy(wholeSections = if (checked) wholeSections + section else wholeSections - section)
    }

    fun withItem(kind: String, id: String, checked: Boolean): ParentalSelection {
        val section = section(kind) ?: return this
        val updated = if (checked) ids(section) + id else ids(section) - id
        return when (section) {
            "live" -> copy(channels = updated)
            "movies" -> copy(movies = updated)
            else -> copy(series = updated)
        }
    }

    fun hasBlocks(): Boolean = wholeSections.isNotEmpty() || channels.isNotEmpty() || movies.isNotEmpty() || series.isNotEmpty()
}
