/*
 * Consumes a Down key press and only raises a flag asking for list focus later; it does not move
 * focus itself.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DirectionDownListFocusKeyHandler(
    private val pendingListFocus: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        return if (
            keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.DirectionDown
        ) {
            pendingListFocus.value = true
            // Returning true consumes the event so it goes no further, while key-up events and
            // other keys return false and pass through.
            true
        } else {
            false
        }
    }
}
