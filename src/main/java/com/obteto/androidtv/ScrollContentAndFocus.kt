/*
 * Always scrolls content to the top. Then, if a move into content is pending under remote input,
 * it waits 60 ms, focuses the first action and clears the flag.
 */
package com.obteto.androidtv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun scrollContentAndFocus(
    scrollState: ScrollState,
    isRemoteInput: Boolean,
    firstAction: FocusRequester,
    moveIntoContent: MutableState<Boolean>
) {
    scrollState.scrollTo(0)
    if (moveIntoContent.value && isRemoteInput) {
        delay(60)
        firstAction.requestFocus()
        moveIntoContent.value = false
    }
}
