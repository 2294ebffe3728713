/*
 * Gives every index a null content type, throwing when the index falls outside items.
 */
package com.obteto.androidtv

internal class ChannelItemType(private val items: List<Entry>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
