/*
 * Maps a grid index to the key of its entry.
 */
package com.obteto.androidtv

internal class SearchScreenItemKey(private val key: (Entry) -> Any, private val items: List<Entry>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
