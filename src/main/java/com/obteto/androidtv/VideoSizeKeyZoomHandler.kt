/*
 * Key handler that turns left and right presses into zoom steps by passing a step function to
 * onZoom. It consumes only those two keys, and only on key down.
 */
package com.obteto.androidtv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class VideoSizeKeyZoomHandler(private val onZoom: ((Float) -> Float) -> Unit) :
    (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types pass through unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                // Steps of 0.05 are clamped to the range 1 to 2, so 1.02 moved left becomes 1.
                onZoom { (it - 0.05f).coerceAtLeast(1f) }
                true
            }

            Key.DirectionRight -> {
                onZoom { (it + 0.05f).coerceAtMost(2f) }
                true
            }

            else -> false
        }
    }
}
