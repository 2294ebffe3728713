/*
 * Turns a list index into its item's key using the given key function.
 */
package com.obteto.androidtv

class VideoSizeItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
