package com.obteto.androidtv

object CatalogItemType : Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
