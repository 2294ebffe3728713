/*
 * Sorts history entries by kind into TV, movie and series sections, each with a display label.
 */
package com.obteto.androidtv

enum class RecentHistorySection(val label: String) {
    TV("TV"),
    MOVIES("Películas"),
    SERIES("Series");

    fun includes(kind: String): Boolean = when (this) {
        TV -> kind == "live"
        MOVIES -> ContentKind.canonical(kind) == "movie"
        // Episodes fall under series too.
        SERIES -> ContentKind.canonical(kind) in setOf("series", "episode")
    }
}
