/*
 * Adapts a per-item contentType function to index lookup: invoke(i) returns contentType(items[i]).
 */
package com.obteto.androidtv

internal class ChannelItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
