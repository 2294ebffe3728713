/*
 * Reports whether the live section or anything inside it holds focus, passing isFocused or
 * hasFocus to catalogScreenSetFocusedLive.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CatalogLiveFocusListener(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        catalogScreenSetFocusedLive(focused, state.isFocused || state.hasFocus)
    }
}
