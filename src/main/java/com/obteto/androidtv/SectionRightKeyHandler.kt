/*
 * Handles Right for one section's nav item under remote input. If this section is already
 * selected, focus goes to its first overview action. Otherwise the handler selects the section and
 * sets moveIntoContent, which scrollContentAndFocus reads to focus the first action.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SectionRightKeyHandler(
    private val isRemoteInput: Boolean,
    private val section: Int,
    private val firstOverviewAction: FocusRequester,
    private val selectedSection: MutableIntState,
    private val moveIntoContent: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (isRemoteInput && event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
            if (section == selectedSection.intValue) {
                firstOverviewAction.requestFocus()
            } else {
                moveIntoContent.value = true
                selectedSection.intValue = section
            }
            // Both branches consume the event. Other keys, key-ups and touch input return false.
            true
        } else false
}
