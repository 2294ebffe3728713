/*
 * Suspends until the next frame so the target can be laid out before focus is requested.
 */
package com.obteto.androidtv

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusOnNextFrame(focusRequester: FocusRequester) {
    withFrameNanos { }
    focusRequester.requestFocus()
}
