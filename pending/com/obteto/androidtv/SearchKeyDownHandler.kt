package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SearchKeyDownHandler(
    private val keyboard: SoftwareKeyboardController?,
    private val editingSearch: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>,
    private val pendingSearchFocus: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down of DirectionDown ends search editing. Key-up and other keys return false
        // and pass through.
        return if (
            keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.DirectionDown
        ) {
            // Hands off to finishSearch with true. The event is consumed, so default focus
            // traversal does not also move.
            finishSearch(
                keyboard,
                editingSearch,
                pendingListFocus,
                pendingSearchFocus,
                true
            )
            true
        } else {
            false
        }
    }
}
