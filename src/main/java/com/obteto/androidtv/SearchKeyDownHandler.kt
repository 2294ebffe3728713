/*
 * Ends search editing when Down is pressed in the search field. finishSearch hides the keyboard,
 * clears the editing flag and sets one of two pending-focus flags, which here is the list flag.
 * Key-up events and other keys return false and are not consumed.
 */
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
        return if (
            keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.DirectionDown
        ) {
            // Passing true makes pending list focus true and pending search focus false.
            finishSearch(
                keyboard,
                { editingSearch.value = false },
                { pendingListFocus.value = it },
                { pendingSearchFocus.value = it },
                true
            )
            true
        } else {
            false
        }
    }
}

internal fun finishSearch(
        controller: SoftwareKeyboardController?,
        hide: () -> Unit,
        setPendingList: (Boolean) -> Unit,
        setPendingSearch: (Boolean) -> Unit,
        focusList: Boolean,
) {
    controller?.hide()
    hide()
    setPendingList(focusList)
    // The two flags always get opposite values, so one call never leaves both focus requests
    // pending or both cleared.
    setPendingSearch(!focusList)
}
