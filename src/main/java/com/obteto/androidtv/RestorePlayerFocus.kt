/*
 * Returns focus to the first player choice once the picker is closed, but only when a restore was
 * requested and input is remote.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun restorePlayerFocus(
    isRemoteInput: Boolean,
    firstPlayerChoice: FocusRequester,
    showPlayerPicker: MutableState<Boolean>,
    restorePlayerFocus: MutableState<Boolean>
) {
    if (!showPlayerPicker.value && restorePlayerFocus.value && isRemoteInput) {
        delay(60)
        firstPlayerChoice.requestFocus()
        // Clearing the flag makes each request fire once.
        restorePlayerFocus.value = false
    }
}
