package com.obteto.androidtv

internal object NoItemKey : (Any?) -> Any? {

    /**
     * Returns null for any item, including null, and ignores the argument.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
