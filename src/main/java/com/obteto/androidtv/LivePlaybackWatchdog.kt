/*
 * Detects stalled live playback. Each stalled call checks whether rendered frames (for video) or
 * position (otherwise) advanced since the last call, and reports a stall once no progress is seen
 * for timeoutMs. Calls made while playback is unwanted or blocked clear the tracking.
 */
package com.obteto.androidtv

internal class LivePlaybackWatchdog(private val timeoutMs: Long = 15_000L) {
    private var lastProgressAt: Long? = null
    private var lastPosition: Long? = null
    private var lastFrames: Int? = null

    fun reset() {
        lastProgressAt = null
        lastPosition = null
        lastFrames = null
    }

    fun stalled(
        nowMs: Long,
        positionMs: Long,
        renderedFrames: Int?,
        hasVideo: Boolean,
        shouldPlay: Boolean,
        blocked: Boolean,
    ): Boolean {
        if (!shouldPlay || blocked) {
            reset()
            return false
        }
        val positionAdvanced = lastPosition?.let { positionMs > it } ?: false
        val framesAdvanced = renderedFrames != null && renderedFrames > (lastFrames ?: 0)
        if (lastProgressAt == null || if (hasVideo) framesAdvanced else positionAdvanced) {
            lastProgressAt = nowMs
        }
        lastPosition = positionMs
        lastFrames = renderedFrames
        return nowMs - (lastProgressAt ?: nowMs) >= timeoutMs
    }
}
