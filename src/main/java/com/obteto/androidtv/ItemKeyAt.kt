/*
 * Returns the key of the item at an index, which may arrive as any Number.
 */
package com.obteto.androidtv

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any {
    override fun invoke(value: Any?): Any = invoke((value as Number).toInt())

    operator fun invoke(index: Int): Any = key(items[index])
}
