/*
 * Asks the given FocusRequester to move focus to its component.
 */
package com.obteto.androidtv

import androidx.compose.ui.focus.FocusRequester

internal fun requestRetryFocus(retryFocus: FocusRequester) {
    retryFocus.requestFocus()
}
