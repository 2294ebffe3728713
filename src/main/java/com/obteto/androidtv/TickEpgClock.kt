package com.obteto.androidtv

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Refresh the EPG clock state every 15 seconds.
internal suspend fun tickEpgClock(now: MutableLongState) {
    // Never exits by itself; cancelling the coroutine at delay is the only stop.
    while (true) {
        now.longValue = System.currentTimeMillis()
        delay(15_000)
    }
}
