/*
 * Maps a list index to the non-null key computed for that item.
 */
package com.obteto.androidtv

internal class TrackPickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
