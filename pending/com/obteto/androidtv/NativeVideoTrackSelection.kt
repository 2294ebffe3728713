package com.obteto.androidtv

/**
 * Falls back to the first video index, or to -1 when there are none.
 */
fun nativeVideoTrackIndex(videoIndices: List<Int>, reportedIndex: Int): Int =
    reportedIndex.takeIf(videoIndices::contains) ?: videoIndices.firstOrNull() ?: -1
