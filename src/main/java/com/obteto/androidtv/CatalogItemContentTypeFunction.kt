/*
 * Returns a null content type for every index after reading items.
 */
package com.obteto.androidtv

internal class CatalogItemContentTypeFunction(
    private val items: List<Shelf>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
