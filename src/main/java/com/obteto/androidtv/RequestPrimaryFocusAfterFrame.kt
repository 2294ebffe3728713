package com.obteto.androidtv

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Wait for the next frame before requesting focus.
internal suspend fun requestPrimaryFocusAfterFrame(primaryFocus: FocusRequester) {
    // Suspends one frame so the focus target is attached before focus is requested.
    withFrameNanos { }
    primaryFocus.requestFocus()
}
