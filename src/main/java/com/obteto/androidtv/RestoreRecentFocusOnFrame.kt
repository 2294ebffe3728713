/*
 * Refocuses the first recent item, but only when a restore is pending, section 4 is selected and
 * input is remote.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun restoreRecentFocusOnFrame(
    isRemoteInput: Boolean,
    firstRecentFocus: FocusRequester,
    restoreRecentFocus: MutableState<Boolean>,
    selectedSection: MutableIntState
) {
    if (restoreRecentFocus.value && selectedSection.intValue == 4 && isRemoteInput) {
        // Suspends until the next frame is produced before focus is requested.
        withFrameNanos { }
        firstRecentFocus.requestFocus()
        // Reset so each restore request is handled once.
        restoreRecentFocus.value = false
    }
}
