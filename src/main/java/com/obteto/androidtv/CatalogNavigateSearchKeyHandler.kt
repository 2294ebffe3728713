/*
 * Forwards every key event from the search control to catalogScreenNavigateSearch, with the
 * category list, poster grid and live-channel focus state captured at construction, and returns
 * its result as the consumed flag. No filtering by event type or key happens here; the shared
 * routine decides.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

internal class CatalogNavigateSearchKeyHandler(
    private val isMobileApp: Boolean,
    private val categories: List<Shelf>,
    private val vodGridState: LazyGridState,
    private val entries: List<Entry>,
    private val categoryListState: LazyListState,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusFirstLiveChannel: MutableState<Boolean>,
    private val requestedLiveChannelId: MutableState<String?>,
    private val requestedLiveCategoryId: MutableState<String?>,
    private val posterFocusRequesters: List<FocusRequester>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The Compose event is unwrapped to the platform KeyEvent through nativeKeyEvent, so the
        // shared routine receives Android key codes and actions rather than Compose Key values.
        return catalogScreenNavigateSearch(
            isMobileApp = isMobileApp,
            categories = categories,
            vodGridState = vodGridState,
            entries = entries,
            categoryListState = categoryListState,
            categoryFocusRequesters = categoryFocusRequesters,
            navigationScope = navigationScope,
            focusFirstLiveChannel = focusFirstLiveChannel,
            requestedLiveChannelId = requestedLiveChannelId,
            requestedLiveCategoryId = requestedLiveCategoryId,
            posterFocusRequesters = posterFocusRequesters,
            event = event.nativeKeyEvent
        )
    }
}
