/*
 * Under remote input, a Left key-down moves focus back to the nav item of the currently selected
 * section and marks the event consumed. Any other key, a key-up, or touch input returns false, so
 * the event passes on.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class NavLeftKeyHandler(
    private val isRemoteInput: Boolean,
    private val sectionNavFocus: List<FocusRequester>,
    private val selectedSection: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (isRemoteInput && event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
            // selectedSection must be a valid index into sectionNavFocus, or this throws.
            sectionNavFocus[selectedSection.intValue].requestFocus()
            true
        } else false
}
