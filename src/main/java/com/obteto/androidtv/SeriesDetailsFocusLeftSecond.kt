package com.obteto.androidtv

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class SeriesDetailsFocusLeftSecond(private val actionFocus: FocusRequester) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Like SeriesDetailsFocusLeftFirst, left navigation jumps to the given action requester.
        focusProperties.left = actionFocus
    }
}
