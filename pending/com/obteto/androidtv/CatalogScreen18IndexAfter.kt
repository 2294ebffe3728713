package com.obteto.androidtv

/**
 * Strict comparison: value 3 with index 3 gives false.
 */
private suspend fun catalogScreen18IndexAfter(value: Int, index: Int): Boolean {
    return value > index
}
