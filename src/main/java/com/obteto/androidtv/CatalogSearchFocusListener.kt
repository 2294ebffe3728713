/*
 * Reports whether the search control or any child holds focus, passing isFocused or hasFocus to
 * catalogScreenSetFocusedVod.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CatalogSearchFocusListener(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        catalogScreenSetFocusedVod(focused, state.isFocused || state.hasFocus)
    }
}
