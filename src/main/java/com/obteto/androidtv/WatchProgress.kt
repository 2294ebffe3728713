package com.obteto.androidtv

/** Un vídeo se marca visto cuando entra en los últimos 5 minutos; si dura menos, al llegar al final. */
object WatchProgress {
    const val END_WINDOW_MS = 5L * 60L * 1000L

    fun state(positionMs: Long, durationMs: Long): WatchState {
        if (durationMs <= 0L || positionMs <= 0L) return WatchState.UNSEEN
        // A position past the end is treated as the end.
        val position = positionMs.coerceAtMost(durationMs)
        // A 3-minute video counts only at its exact end; a 60-minute one counts from 55:00.
        val watched = if (durationMs <= END_WINDOW_MS) position == durationMs
        else durationMs - position <= END_WINDOW_MS
        return if (watched) WatchState.WATCHED else WatchState.IN_PROGRESS
    }
}
