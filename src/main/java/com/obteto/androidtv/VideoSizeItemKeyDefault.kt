package com.obteto.androidtv

/**
 * Returns null for every item, so no item yields a key.
 */
object VideoSizeItemKeyDefault : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
