/*
 * Renders list rows by index for lazy lists: one class draws a live channel row and the other
 * draws a recording channel as a full-width button. Both read items[index] directly, so each items
 * list must match the lazy list's item count. The live row combines selection by id, favourite
 * state and the programme now playing from the channel's guide. Key navigation goes to a
 * LiveChannelKeyHandler that shares the MutableState holders for the requested channel, the
 * requested category and first-channel focus. Opening, favouriting and preview focus are passed to
 * CatalogListItem as remembered action objects.
 */
package com.obteto.androidtv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Row content for one live channel in the catalog channel list.
internal class ChannelItemContent(
    private val items: List<Entry>,
    private val isMobileApp: Boolean,
    private val selectedLive: Entry?,
    private val isFavorite: (Entry) -> Boolean,
    private val liveGuides: Map<String, LiveGuide>,
    private val channelFocusRequesters: List<FocusRequester>,
    private val onFocusedChannel: (Entry) -> Unit,
    private val entries: List<Entry>,
    private val channelListState: LazyListState,
    private val categories: List<Shelf>,
    private val categoryListState: LazyListState,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val selectedCategory: String,
    private val onEntry: (Entry) -> Unit,
    private val onFavorite: (Entry) -> Unit,
    private val requestedLiveChannelId: MutableState<String?>,
    private val requestedLiveCategoryId: MutableState<String?>,
    private val focusFirstLiveChannel: MutableState<Boolean>,
    private val previewFocusRequester: FocusRequester
)
{
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside items, so the caller's item count must come from this same
        // list.
        val entry = items[index]
        // Channel icons are shown on every non-mobile build and never on mobile.
        val showChannelIcons = !isMobileApp
        // Matching is by id, not by identity, and a null selectedLive leaves every row unselected.
        val selected = entry.id == selectedLive?.id
        val favoriteEntry = isFavorite(entry)

        // Stays null when the guide map has no entry for this id; otherwise the guide is queried
        // at the current EPG time.
        val schedule = liveGuides[entry.id]?.let { guide ->
            guide.atTime(
                LocalEpgNowMillis.current
            )
        }
        val nowPlaying = schedule?.now
        // getOrNull means that when the requester list is shorter than items, trailing rows get a
        // null requester instead of throwing.
        val channelFocusRequester = channelFocusRequesters.getOrNull(index)

        // The handler is rebuilt only when one of these keys changes, so recompositions with the
        // same navigation inputs reuse one instance.
        val keyHandler = remember(
            index, entries, channelListState, channelFocusRequesters,
            categories, categoryListState, categoryFocusRequesters, navigationScope, selectedCategory
        ) {
            LiveChannelKeyHandler(
                index = index,
                entries = entries,
                requestedLiveChannelId = requestedLiveChannelId,
                channelListState = channelListState,
                channelFocusRequesters = channelFocusRequesters,
                requestedLiveCategoryId = requestedLiveCategoryId,
                focusFirstLiveChannel = focusFirstLiveChannel,
                categories = categories,
                selectedCategory = selectedCategory,
                categoryListState = categoryListState,
                categoryFocusRequesters = categoryFocusRequesters,
                navigationScope = navigationScope
            )
        }


        // With no keys, this action is created once and kept for as long as the row stays
        // composed.
        val onPreviewFocused = remember {PreviewFocusAction(previewFocusRequester)}
        // Keyed on onEntry and entry, so a reused row slot opens its current entry rather than the
        // previous one.
        val onOpenItem = remember(onEntry, entry){EntryClickAction(onEntry, entry)}
        val onToggleFavorite =  remember(onFavorite, entry){EntryFavoriteAction(onFavorite, entry)}

        CatalogListItem(
            entry = entry,
            isLive = true,
            selected = selected,
            onOpen = onOpenItem,
            favorite = favoriteEntry,
            mobile = isMobileApp,
            showChannelIcons = showChannelIcons,
            nowPlaying = nowPlaying,
            focusRequester = channelFocusRequester,
            onFocused = onFocusedChannel,
            keyHandler = keyHandler,
            onPreviewFocused =onPreviewFocused,
            onFavoriteToggle = onToggleFavorite
        )
    }
}

internal class RecordingChannelItemContent(
    private val items: List<RecordingChannel>,
    private val onChooseProgramme: (RecordingChannel) -> Unit,
    private val source: MutableState<RecordingScheduleSource>,
    private val channelState: MutableState<RecordingChannel?>
) {
    /**
     * Each call draws items[index] as a button labelled with the channel name.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        ActionButton(
            text = channel.name,
            onClick = remember(onChooseProgramme, channel) {
                // Passes the source and channelState holders so the click action can update them
                // alongside the callback.
                ChannelClickAction(onChooseProgramme, channel, source, channelState)
            },
            modifier = Modifier.fillMaxWidth(),
            fontSize = 13
        )
    }
}
