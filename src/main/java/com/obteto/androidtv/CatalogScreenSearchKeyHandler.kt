/*
 * Moves focus to the search field when Down is pressed on a non-mobile layout that has at least
 * one category, and consumes that key-down. Other keys, key-up events, mobile layouts and an empty
 * category list are left unconsumed.
 */
package com.obteto.androidtv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class CatalogScreenSearchKeyHandler(
    private val isMobileApp: Boolean,
    private val categories: List<Shelf>,
    private val searchFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!isMobileApp && categories.isNotEmpty() && event.type == KeyEventType.KeyDown) {
            if (event.key == Key.DirectionDown) {
                searchFocusRequester.requestFocus()
                return true
            }
        }
        return false
    }
}
