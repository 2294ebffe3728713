package com.obteto.androidtv

internal object SeriesDetailsItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so no item gets its own key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
