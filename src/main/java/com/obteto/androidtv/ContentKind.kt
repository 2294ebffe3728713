package com.obteto.androidtv

/**
 * Maps the "movies" kind to "movie"; every other kind is kept as is.
 */
object ContentKind {
    /**
     * Exact, case-sensitive match, so "Movies" stays unchanged.
     */
    fun canonical(kind: String): String = if (kind == "movies") "movie" else kind

    /** Canonical identity in the form "kind:id". */
    fun key(kind: String, id: String): String = "${canonical(kind)}:$id"
}
