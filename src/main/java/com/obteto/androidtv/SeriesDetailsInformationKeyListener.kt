/*
 * Lets D-pad Down and Up move a ScrollState by a fixed step, but only on the television layout
 * while the pane is marked focused. The handler decides at once whether it consumed the key, and
 * the animated scroll then runs in a coroutine on the given scope.
 */
package com.obteto.androidtv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolls the focused information pane with the D-pad on the television layout.
internal class SeriesDetailsInformationKeyListener(
    private val televisionLayout: Boolean,
    private val informationScroll: ScrollState,
    private val informationScope: CoroutineScope,
    private val informationFocused: MutableState<Boolean>,
    private val scrollStep: Float,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and every other state return false unconsumed, so each press scrolls only
        // once.
        if (!televisionLayout || !informationFocused.value || event.type != KeyEventType.KeyDown) {
            return false
        }
        return when (event.key) {
            Key.DirectionDown -> {
                // At the bottom, the key is left unconsumed instead of being swallowed.
                if (!informationScroll.canScrollForward) return false
                informationScope.launch {
                    // The step is truncated and the target capped: value 900, step 250.8 and max
                    // 1000 give 1000.
                    val target = (informationScroll.value + scrollStep.toInt())
                        .coerceAtMost(informationScroll.maxValue)
                    informationScroll.animateScrollTo(target)
                }
                true
            }

            Key.DirectionUp -> {
                if (!informationScroll.canScrollBackward) return false
                informationScope.launch {
                    // With value 100 and step 250, the target is clamped to 0.
                    val target = (informationScroll.value - scrollStep.toInt()).coerceAtLeast(0)
                    informationScroll.animateScrollTo(target)
                }
                true
            }

            else -> false
        }
    }
}
