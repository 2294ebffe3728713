/*
 * Restores a list position: targetIndex uses the saved key's current index, else the saved index
 * clamped into range; an empty list gives null.
 */
package com.obteto.androidtv

internal data class CatalogReturnPosition(
    val key: String,
    val itemIndex: Int,
    val firstVisibleIndex: Int,
    val scrollOffset: Int,
) {
    fun targetIndex(keys: List<String>): Int? = when {
        keys.isEmpty() -> null
        else -> keys.indexOf(key).takeIf { it >= 0 } ?: itemIndex.coerceIn(keys.indices)
    }

    fun viewportIndex(itemCount: Int): Int =
        firstVisibleIndex.coerceIn(0, (itemCount - 1).coerceAtLeast(0))
}
