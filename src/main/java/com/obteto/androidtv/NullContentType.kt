/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.obteto.androidtv

object NullContentType : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}
