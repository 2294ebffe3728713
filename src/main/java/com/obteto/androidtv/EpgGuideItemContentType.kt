/*
 * Maps a list index to the content type the lambda computes for items[index].
 */
package com.obteto.androidtv

internal class EpgGuideItemContentType<T>(
    private val contentType: T.() -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].contentType()
}
