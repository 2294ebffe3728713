package com.obteto.androidtv

/**
 * Returns null for every item, so no explicit key is supplied.
 */
internal object CatalogGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
