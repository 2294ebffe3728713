package com.obteto.androidtv

/**
 * Key function that yields null for every value.
 */
internal object CatalogNullKey : (Any?) -> Nothing? {
            override fun invoke(value: Any?): Nothing? = null
        }
