/*
 * Maps a grid index to the content type of its entry.
 */
package com.obteto.androidtv

internal class SearchScreenContentType(private val contentType: (Entry) -> Any?, private val items: List<Entry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
