/*
 * Focus callback that copies FocusState.isFocused into the shared MutableState on every call,
 * overwriting its previous value.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class EpgGuideFocusListener(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
    }
}
