/*
 * Maps a grid index to the content type of the entry at that position in items.
 */
package com.obteto.androidtv

internal class CatalogGridItemContentTypes(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
