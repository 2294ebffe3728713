/*
 * Chooses the row to focus (the playing channel, else row 0, or -1 when empty) and a negative
 * scroll offset that centres a row.
 */
package com.obteto.androidtv

internal object LiveListNavigation {
    fun preferredIndex(channelIds: List<String>, playingId: String?): Int {
        val playingIndex = channelIds.indexOf(playingId)
        return when {
            playingIndex >= 0 -> playingIndex
            channelIds.isEmpty() -> -1
            else -> 0
        }
    }

    fun centeredOffset(viewportHeight: Int, rowHeight: Int): Int =
        -((viewportHeight - rowHeight).coerceAtLeast(0) / 2)
}
