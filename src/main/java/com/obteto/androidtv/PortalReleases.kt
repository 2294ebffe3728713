package com.obteto.androidtv

import kotlin.random.Random

/**
 * Carrusel de lanzamientos recientes del portal.
 */
object PortalReleases {
    /** Tiempo en una pareja antes de cambiar a otra tanda. */
    const val PAIR_INTERVAL_MS = 7_000L

    /** Máximo de títulos por tipo en el carrusel. */
    private const val FEATURED_PER_KIND = 12

    /** Rutas de las filas «recent» del portal. */
    const val RECENT_MOVIES = "/api/app/vod?kind=movies&categoryId=recent&sort=recent&page=1"
    const val RECENT_SERIES = "/api/app/vod?kind=series&categoryId=recent&sort=recent&page=1"

    /** Índices de los dos ítems de la pareja que empieza en [start] (envolviendo el catálogo). */
    fun pairIndices(start: Int, count: Int): List<Int> {
        if (count <= 0) return emptyList()
        // A negative start counts as 0. E.g. start 7, count 4 gives the pair [3, 0].
        val first = start.coerceAtLeast(0) % count
        // A single item is shown alone rather than paired with itself.
        if (count == 1) return listOf(first)
        return listOf(first, (first + 1) % count)
    }

    /** Siguiente inicio de pareja: avanza 2 posiciones (envolviendo el catálogo). */
    fun nextPairStart(start: Int, count: Int): Int {
        if (count <= 1) return 0
        // E.g. count 5: 0, 2, 4, 1, 3, so with an odd count the pairings change on each lap.
        return (start.coerceAtLeast(0) % count + 2) % count
    }

    /**
     * Ruta de la fila reciente para películas o series, o null para el resto de tipos.
     */
    fun recentPath(kind: String): String? = when (kind) {
        "movies" -> RECENT_MOVIES
        "series" -> RECENT_SERIES
        else -> null
    }

    /** ¿Esta ruta es una de las filas recientes? */
    fun isRecentPath(path: String): Boolean =
        path == RECENT_MOVIES || path == RECENT_SERIES

    /**
     * Misma imagen en horizontal. Solo para portadas del portal; si no, devuelve "".
     */
    fun backdropPath(posterUrl: String): String {
        // The query is dropped first, so a poster URL that already has one gets only
        // "?art=backdrop".
        val path = posterUrl.substringBefore('?')
        if (!path.startsWith("/api/app/poster/")) return ""
        return "$path?art=backdrop"
    }

    /**
     * Arma el carrusel intercalado: pelicula, serie, pelicula, serie…
     * Si falta un lado, sigue con el otro.
     */
    fun carouselItems(items: List<PortalRelease>): List<PortalRelease> {
        // Unlike next, this requires a portal poster path, so every carousel item has a non-empty
        // backdropUrl.
        val valid = items.filter {
            it.id.isNotBlank() &&
                it.title.isNotBlank() &&
                it.posterUrl.startsWith("/api/app/poster/") &&
                it.kind in setOf("movie", "series")
        }.distinctBy { it.key }
        // The cap applies after filtering and dedupe, so the carousel holds at most 24 items.
        val movies = valid.filter { it.kind == "movie" }.take(FEATURED_PER_KIND)
        val series = valid.filter { it.kind == "series" }.take(FEATURED_PER_KIND)
        val out = mutableListOf<PortalRelease>()
        val longest = maxOf(movies.size, series.size)
        // E.g. 3 movies and 1 series give movie, series, movie, movie.
        for (i in 0 until longest) {
            movies.getOrNull(i)?.let { out.add(it) }
            series.getOrNull(i)?.let { out.add(it) }
        }
        return out
    }

    /**
     * Siguiente tarjeta al azar sin repetir la actual, alternando película/serie si es posible.
     */
    fun next(items: List<PortalRelease>, current: PortalRelease?, random: Random = Random.Default): PortalRelease? {
        val filtered = items.filter {
            it.id.isNotBlank() && it.title.isNotBlank() && it.kind in setOf("movie", "series")
        }.distinctBy { it.key }
        if (filtered.isEmpty()) return null

        // With no current item, every item qualifies.
        val otherKind = filtered.filter { current == null || it.kind != current.kind }
        val pool = otherKind.ifEmpty {
            // Falls back to the same kind minus the current item; if only the current one exists,
            // it is returned again.
            filtered.filter { it.key != current?.key }.ifEmpty { filtered }
        }
        return pool[random.nextInt(pool.size)]
    }
}
