/*
 * Turns a list index into its item's content type using the given function.
 */
package com.obteto.androidtv

class VideoSizeItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
