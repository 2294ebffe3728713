/*
 * Adapts catalogScreenNavigateSearch to a Compose key handler. The constructor captures the
 * screen's grid and list states, focus requesters and shared focus-request states. Each key event
 * is forwarded as its underlying Android KeyEvent, and whether it is consumed is whatever
 * catalogScreenNavigateSearch returns.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import kotlinx.coroutines.CoroutineScope

internal class CatalogScreenSearchNavigator(
    private val isMobileApp: Boolean,
    private val categories: List<Shelf>,
    private val vodGridState: LazyGridState,
    private val entries: List<Entry>,
    private val categoryListState: LazyListState,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusFirstLiveChannelState: MutableState<Boolean>,
    private val requestedLiveChannelIdState: MutableState<String?>,
    private val requestedLiveCategoryIdState: MutableState<String?>,
    private val posterFocusRequesters: List<FocusRequester>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Arguments are passed by position and several share a type, so they must stay in the
        // order catalogScreenNavigateSearch declares them.
        return catalogScreenNavigateSearch(isMobileApp, categories, vodGridState, entries, categoryListState, categoryFocusRequesters, navigationScope, focusFirstLiveChannelState, requestedLiveChannelIdState, requestedLiveCategoryIdState, posterFocusRequesters, event.nativeKeyEvent)
    }
}
