/*
 * Moves focus to the cancel control only under remote input.
 */
package com.obteto.androidtv

import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusCancelIfRemote(isRemoteInput: Boolean, cancelFocus: FocusRequester) {
    if (isRemoteInput) cancelFocus.requestFocus()
}
