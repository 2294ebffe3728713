package com.obteto.androidtv

/**
 * Always returns null, whatever the argument.
 */
internal object ChannelItemDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
