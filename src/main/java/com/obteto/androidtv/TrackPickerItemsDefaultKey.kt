package com.obteto.androidtv

internal object TrackPickerItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so no track option gets its own key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
