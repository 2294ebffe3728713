package com.obteto.androidtv

/** Counts the player's source changes, so a recovery begun for an earlier source is dropped. */
internal class PlaybackSourceChange {
    var generation = 0L
        private set

    fun next(): Long = ++generation
}
