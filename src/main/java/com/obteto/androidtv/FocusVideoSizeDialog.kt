package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.WindowInfo
import kotlinx.coroutines.flow.first

internal suspend fun focusVideoSizeDialog(
    television: Boolean,
    dialogInput: InputModeManager,
    listState: LazyListState,
    selected: VodVideoSize,
    zoomFocus: FocusRequester,
    selectedFocus: FocusRequester,
    dialogWindow: WindowInfo,
    manualPage: MutableState<Boolean>,
) {
    // Wait until the dialog window reports focus, then switch to keyboard
    // input mode on television devices.
    snapshotFlow { dialogWindow.isWindowFocused }.first { it }
    if (television) {
        dialogInput.requestInputMode(InputMode.Keyboard)
    }
    // In manual mode the list keeps its position; otherwise the selected size is scrolled into
    // view so its item is composed.
    if (!manualPage.value) {
        listState.scrollToItem(selected.ordinal)
    }
    // Waits one frame so the scrolled item is laid out before its focus is requested.
    withFrameNanos {}
    // Focus is requested one frame after the window gained focus.
    if (manualPage.value) {
        zoomFocus.requestFocus()
    } else {
        selectedFocus.requestFocus()
    }
}
