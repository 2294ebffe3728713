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

/**
 * Key handler that scrolls a synopsis with the D-pad on television devices while it has focus. Up
 * and down move by `step` when scrolling is possible and consume the key; otherwise the key is
 * left unhandled so focus can move on.
 */
internal class SynopsisKeyHandler(
    private val television: Boolean,
    private val scroll: ScrollState,
    private val scope: CoroutineScope,
    private val focused: MutableState<Boolean>,
    private val step: Int
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events count, so a single press does not scroll twice.
        if (!television || !focused.value || event.type != KeyEventType.KeyDown) return false
        return when(event.key) {
            Key.DirectionDown -> {
                if (scroll.canScrollForward) {
                    // The key is consumed as soon as the scroll is launched, without waiting for
                    // it to finish.
                    scope.launch { scrollSynopsis(scroll, step) }
                    true
                } else false
            }
            Key.DirectionUp -> {
                if (scroll.canScrollBackward) {
                    // Clamped at the top, e.g. value 120 with step 200 scrolls to 0.
                    scope.launch { scroll.animateScrollTo((scroll.value - step).coerceAtLeast(0)) }
                    true
                } else false
            }
            else -> false
        }
    }
}
