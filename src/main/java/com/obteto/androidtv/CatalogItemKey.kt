/*
 * Wraps an item-based key function as an index-based one, resolving each index through items.
 */
package com.obteto.androidtv

private class CatalogItemKey(
            private val key: (Any?) -> Any?,
            private val items: List<Any?>
        ) : (Int) -> Any? {
            override fun invoke(index: Int): Any? = key(items[index])
        }
