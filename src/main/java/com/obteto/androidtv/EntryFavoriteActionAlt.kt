package com.obteto.androidtv

/**
 * Binds one entry at construction; each invoke passes that same Entry to onFavorite.
 */
internal class EntryFavoriteActionAlt(
    private val onFavorite: (Entry) -> Unit,
    private val entry: Entry
) : () -> Unit {
    override fun invoke() {
        onFavorite(entry)
    }
}
