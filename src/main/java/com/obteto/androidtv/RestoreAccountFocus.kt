/*
 * Returns focus to the first switch-account entry after a removal is cleared, but only when a
 * restore was requested and input is remote.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun restoreAccountFocus(
    isRemoteInput: Boolean,
    firstSwitchAccount: FocusRequester,
    accountToRemove: MutableState<String?>,
    restoreAccountFocus: MutableState<Boolean>
) {
    if (accountToRemove.value == null && restoreAccountFocus.value && isRemoteInput) {
        delay(60)
        firstSwitchAccount.requestFocus()
        // Clearing the flag makes each request fire once.
        restoreAccountFocus.value = false
    }
}
