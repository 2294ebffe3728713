/*
 * Suspends until the window has focus and a frame has passed, then focuses the edit field and
 * shows the keyboard.
 */
package com.obteto.androidtv

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.WindowInfo
import kotlinx.coroutines.flow.first

internal suspend fun requestEditFocus(
    editFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    window: WindowInfo
) {
    // first returns at once if the window already has focus.
    snapshotFlow { window.isWindowFocused }.first { it }
    // The request runs on the next frame, after the current pass.
    withFrameNanos { }
    editFocus.requestFocus()
    keyboard?.show()
}
