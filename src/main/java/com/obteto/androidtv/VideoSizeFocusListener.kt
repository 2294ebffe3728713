/*
 * Focus callback that copies whether its target is focused into the shared boolean state.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class VideoSizeFocusListener(private val focused: MutableState<Boolean>) :
    (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}
