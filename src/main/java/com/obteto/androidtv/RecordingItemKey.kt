/*
 * Maps a list index to key(items[i]), giving each position a non-null key.
 */
package com.obteto.androidtv

internal class RecordingItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
