/*
 * Maps a list index to the key the lambda computes for items[index].
 */
package com.obteto.androidtv

private class EpgGuideItemKey<T>(
    private val key: T.() -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].key()
}
