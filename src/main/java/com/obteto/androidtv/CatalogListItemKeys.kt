/*
 * Maps a list index to the key of the entry at that position in items.
 */
package com.obteto.androidtv

internal class CatalogListItemKeys(private val key: (Entry) -> Any, private val items: List<Entry>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
