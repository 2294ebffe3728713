package com.obteto.androidtv

/**
 * Key function that yields null for every value.
 */
private object CatalogNullKey : (Any?) -> Nothing? {
            override fun invoke(value: Any?): Nothing? = null
        }
