/*
 * Turns an (index, Entry) key function into an index-only lazy-list key lookup.
 */
package com.obteto.androidtv

internal class ChannelItemKey(
    private val key: (Int, Entry) -> Any,
    private val items: List<Entry>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
       return key(index, items[index])
    }
}
