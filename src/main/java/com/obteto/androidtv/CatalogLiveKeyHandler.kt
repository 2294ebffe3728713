/*
 * Handles D-pad key-down events for the live section. Right asks for the first channel of the
 * requested live category through catalogScreenFocusFirstChannel, and Up moves focus to the home
 * requester. Non-live screens, key-up events and all other keys return false, leaving the event to
 * other handlers.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class CatalogLiveKeyHandler(
    private val isLive: Boolean,
    private val isMobileApp: Boolean,
    private val homeFocusRequester: FocusRequester,
    private val requestedLiveCategoryId: MutableState<String?>,
    private val requestedLiveChannelId: MutableState<String?>,
    private val focusFirstLiveChannel: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!isLive || event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.DirectionRight -> catalogScreenFocusFirstChannel(requestedLiveCategoryId, requestedLiveChannelId, focusFirstLiveChannel)
            // On the mobile app Up is not consumed.
            Key.DirectionUp -> if (!isMobileApp) homeFocusRequester.requestFocus() else return false
            else -> return false
        }
        return true
    }
}
