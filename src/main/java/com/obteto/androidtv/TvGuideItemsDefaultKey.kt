package com.obteto.androidtv

internal object TvGuideItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so no guide entry gets its own key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
