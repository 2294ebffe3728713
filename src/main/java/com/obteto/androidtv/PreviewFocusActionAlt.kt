package com.obteto.androidtv

import androidx.compose.ui.focus.FocusRequester

/**
 * Wraps requestFocus as a () -> Unit so it can be passed as a callback.
 */
internal class PreviewFocusActionAlt(
    private val previewFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        previewFocusRequester.requestFocus()
    }
}
