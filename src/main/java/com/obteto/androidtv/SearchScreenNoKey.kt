package com.obteto.androidtv

/**
 * Always returns null, for callers needing a key function without keys.
 */
internal object SearchScreenNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
