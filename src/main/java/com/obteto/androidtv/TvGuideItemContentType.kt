/*
 * Maps a list index to the content type computed for that item.
 */
package com.obteto.androidtv

internal class TvGuideItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
