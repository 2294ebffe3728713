/*
 * Handles D-pad key-down events for one row of the catalog category list, moving focus into the
 * content, up to a header control, or to a neighbouring category. Right hands off to the live
 * channel list or the poster grid depending on isLive. Up from the first row goes to the home or
 * search requester, while Up and Down otherwise step one index through catalogScreenFocusCategory.
 * Each instance is bound to a single categoryIndex, so every row needs its own handler.
 */
package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class CatalogCategoryKeyHandler(
    private val categoryIndex: Int,
    private val isLive: Boolean,
    private val isMobileApp: Boolean,
    private val homeFocusRequester: FocusRequester,
    private val isEpisodes: Boolean,
    private val searchFocusRequester: FocusRequester,
    private val vodGridState: LazyGridState,
    private val entries: List<Entry>,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val requestedLiveCategoryId: MutableState<String?>,
    private val requestedLiveChannelId: MutableState<String?>,
    private val focusFirstLiveChannel: MutableState<Boolean>,
    private val posterFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val categories: List<Shelf>,
    private val categoryListState: LazyListState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false so they stay available to other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        // -1 means no category move; it fails the range check below.
        var target = -1
        when (event.key) {
            Key.DirectionRight -> {
                if (isLive) {
                    catalogScreenFocusFirstChannel(requestedLiveCategoryId, requestedLiveChannelId, focusFirstLiveChannel)
                } else {
                    // Focus starts at the first visible poster, capped to the last entry: a first
                    // visible index of 12 with 10 entries gives 9, and an empty entries list gives
                    // -1.
                    catalogFocusPoster(
                        entries,
                        vodGridState,
                        posterFocusRequesters,
                        navigationScope,
                        vodGridState.firstVisibleItemIndex.coerceAtMost(entries.lastIndex)
                    )
                }
                return true
            }
            Key.DirectionUp -> {
                // On row 0, live TV off mobile goes home and non-episode VOD goes to search; any
                // other row-0 case yields target -1, so nothing moves but the key is still
                // consumed.
                if (categoryIndex == 0 && isLive && !isMobileApp) {
                    homeFocusRequester.requestFocus()
                    return true
                } else if (categoryIndex == 0 && !isLive && !isEpisodes) {
                    searchFocusRequester.requestFocus()
                    return true
                } else {
                    target = categoryIndex - 1
                }
            }
            // Down on the last row gives categoryFocusRequesters.size, which the range check
            // rejects.
            Key.DirectionDown -> target = categoryIndex + 1
            else -> return false
        }
        // Out-of-range targets still consume the key so focus stays in the list
        if (target in 0 until categoryFocusRequesters.size) {
            catalogScreenFocusCategory(
                categories,
                categoryListState,
                categoryFocusRequesters,
                navigationScope,
                focusFirstLiveChannel,
                requestedLiveChannelId,
                requestedLiveCategoryId,
                target
            )
        }
        return true
    }
}
