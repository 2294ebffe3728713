/*
 * Click action that switches to a section and resets its search: empty query, page 1, no error.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ResetSearchAction(
    private val key: String,
    private val section: MutableState<String?>,
    private val query: MutableState<String>,
    private val page: MutableIntState,
    private val error: MutableState<String>,
    private val pendingSearchFocus: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        section.value = key
        query.value = ""
        page.intValue = 1
        error.value = ""
        // Only raises a flag; something observing it must do the focusing.
        pendingSearchFocus.value = true
    }
}
