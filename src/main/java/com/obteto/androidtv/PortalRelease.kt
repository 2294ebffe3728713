package com.obteto.androidtv

/** Película o serie reciente para el carrusel del inicio. */
data class PortalRelease(
    val id: String,
    val title: String,
    val posterUrl: String,
    /** "movie" o "series" */
    val kind: String,
    val rating: String = "",
) {
    /**
     * Unique per kind and id; carouselItems and next drop duplicates by this key.
     */
    val key: String
        get() = "$kind:$id"

    /** Misma imagen en versión horizontal. */
    val backdropUrl: String
        get() = PortalReleases.backdropPath(posterUrl)

    /**
     * Any kind other than "movie" gets the series label.
     */
    val actionLabel: String
        get() = if (kind == "movie") "Ver en películas" else "Ver en series"
}
