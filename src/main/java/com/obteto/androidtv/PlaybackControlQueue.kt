package com.obteto.androidtv

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the playback control requests (play, keepalive, stop) one at a time, in the order they
 * were queued; every other request runs at once.
 */
internal class PlaybackControlQueue {
    private val mutex = Mutex()

    suspend fun <T> run(path: String, method: String, block: suspend () -> T): T =
        if (method == "POST" && path in CONTROL_PATHS) mutex.withLock { block() } else block()

    private companion object {
        val CONTROL_PATHS = setOf(
            "/api/app/play",
            "/api/app/playback/keepalive",
            "/api/app/playback/stop",
        )
    }
}
