/*
 * Handles keys for one list item and sends focus back to the search field when Up is pressed on
 * the item currently first in the list.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DirectionUpFirstItemKeyHandler(
    private val item: ParentalItem,
    private val searchFocus: FocusRequester,
    private val items: MutableState<List<ParentalItem>>
) : (KeyEvent) -> Boolean {

    // Moving up from the first list item returns focus to the search field.
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return if (keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.DirectionUp &&
            item == items.value.firstOrNull()
        ) {
            searchFocus.requestFocus()
            true
        } else {
            false
        }
    }
}
