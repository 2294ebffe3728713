package com.obteto.androidtv

internal class ChannelItemKey(
    private val key: (Int, Entry) -> Any,
    private val items: List<Entry>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
       // Looks up the entry at index, which must be within items.
       return key(index, items[index])
    }
}

internal class RecordingChannelItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * The index must lie within items. Lazy list keys must be non-null and unique across items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
