package com.obteto.androidtv

/**
 * Content-type lambda that gives every item the same null type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
