package com.obteto.androidtv

/**
 * Strict comparison: count 3 with index 3 gives false.
 */
internal suspend fun itemCountCovers(count: Int, index: Int): Boolean {
    return count > index
}
