/*
 * Cuts the recent movies and series lists to 25 items and passes other kinds or categories through
 * unchanged.
 */
package com.obteto.androidtv

internal object RecentAddedLimit {
    const val COUNT = 25

    fun applies(kind: String, category: String): Boolean =
        kind in setOf("movies", "series") && category == "recent"

    fun <T> items(kind: String, category: String, items: List<T>): List<T> =
        if (applies(kind, category)) items.take(COUNT) else items
}
