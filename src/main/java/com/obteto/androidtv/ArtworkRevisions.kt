package com.obteto.androidtv

/**
 * Per-section poster revisions, carried in artwork cache keys so a reloaded
 * section asks for its posters under a new key.
 */
internal data class ArtworkRevisions(
    val movies: Long = 0,
    val series: Long = 0,
) {
    /** Bumps the revision of every section that was reloaded. */
    fun refresh(sections: Set<CatalogSection>): ArtworkRevisions = copy(
        movies = movies + if (CatalogSection.MOVIES in sections) 1L else 0L,
        series = series + if (CatalogSection.SERIES in sections) 1L else 0L,
    )

    /** The generation a poster of this kind has to ask under. */
    fun forKind(kind: String): Long =
        if (ContentKind.canonical(kind) == "series") series else movies
}
