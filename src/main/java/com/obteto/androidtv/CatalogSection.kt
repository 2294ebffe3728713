/*
 * Catalog sections with a key, a Spanish label and a request path; ALL has an empty path.
 */
package com.obteto.androidtv

internal enum class CatalogSection(val key: String, val label: String, val path: String) {
    TV("live", "TV", "/api/app/catalog"),
    MOVIES("movies", "Películas", "/api/app/vod?kind=movies&page=1&categoryId=all"),
    SERIES("series", "Series", "/api/app/vod?kind=series&page=1&categoryId=all"),
    ALL("all", "Todas las listas", "")
}
