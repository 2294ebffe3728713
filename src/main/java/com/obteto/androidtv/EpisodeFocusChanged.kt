package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class EpisodeFocusChanged(
    private val onPreview: (Entry) -> Unit,
    private val episode: Entry,
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Tracks focus both ways, but previews only on gaining focus, not on losing focusState.
        focused.value = focusState.isFocused
        if (focusState.isFocused) {
            onPreview(episode)
        }
    }
}
