/*
 * Wraps an (index, shelf) key function as an index-only key lambda.
 */
package com.obteto.androidtv

internal class CatalogItemKeyFunction(
    private val key: (Int, Shelf) -> Any,
    private val items: List<Shelf>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
