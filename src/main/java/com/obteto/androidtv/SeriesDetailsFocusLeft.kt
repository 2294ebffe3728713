/*
 * Focus-properties callback that routes left-direction focus moves to the supplied action focus
 * requester.
 */
package com.obteto.androidtv

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class SeriesDetailsFocusLeft(private val actionFocus: FocusRequester) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.left = actionFocus
    }
}
