/*
 * Copies the search field's focus state into a shared boolean on every focus change, so other code
 * can read it.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class SearchFocusChangeHandler(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {

    override fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}
