/*
 * Keeps the reported index if it is listed, else the first entry, else -1.
 */
package com.obteto.androidtv

fun List<Int>.nativeVideoTrackIndex(reportedIndex: Int): Int =
    reportedIndex.takeIf(this::contains) ?: firstOrNull() ?: -1
