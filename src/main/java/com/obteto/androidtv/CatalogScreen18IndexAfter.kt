package com.obteto.androidtv

/**
 * Strict comparison: value 3 with index 3 gives false.
 */
internal suspend fun catalogScreen18IndexAfter(value: Int, index: Int): Boolean {
    return value > index
}
