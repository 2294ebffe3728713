/*
 * Maps a grid index to the key of the entry at that position in items.
 */
package com.obteto.androidtv

internal class CatalogGridItemKeys(private val key: (Entry) -> Any, private val items: List<Entry>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
