/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.obteto.androidtv

internal class KeyedItemLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
