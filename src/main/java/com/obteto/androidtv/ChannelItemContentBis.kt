package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Row content for one live channel in the second catalog channel list.
internal class ChannelItemContentBis(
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
    // Builds one row of the second channel list; index must be a valid position in items.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws here, so items must match the size the lazy list was
        // given.
        val entry = items[index]
        val showChannelIcons = !isMobileApp
        // Compared by id only, so an equal-id Entry from another list is also marked selected.
        val selected = entry.id == selectedLive?.id
        val favoriteEntry = isFavorite(entry)

        // Only channels present in liveGuides read the EPG clock local; the rest get no
        // now-playing title.
        val guide = liveGuides[entry.id]?.let { nowNext ->
            val epgNow = LocalEpgNowMillis.current
            nowNext.atTime(
                epgNow
            )
        }
        var nowPlaying = guide?.now
        // When fewer requesters than items exist, later rows receive null rather than throwing.
        val channelFocusRequester = channelFocusRequesters.getOrNull(index)

        val handleChannelFocus = onFocusedChannel

        // A new handler is made only when a listed key changes; the MutableState holders stay
        // those passed first.
        var focusHandler = remember(
            index, entries, channelListState, channelFocusRequesters,
            categories, categoryListState, categoryFocusRequesters, navigationScope, selectedCategory
        ) {
            LiveChannelKeyHandlerAlt(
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


        // With no keys, the first previewFocusRequester is kept for this row.
        val onPreviewFocused = remember {PreviewFocusActionAlt(previewFocusRequester)}
        // Recreated only when onEntry or entry changes, keeping the action object stable
        // otherwise.
        val onOpenItem = remember(onEntry, entry){EntryClickActionAlt2(onEntry, entry)}
        val onToggleFavorite =  remember(onFavorite, entry){EntryFavoriteActionAlt2(onFavorite, entry)}

        CatalogListItem(
            entry = entry,
            isLive = true,
            selected = selected,
            onOpen = onOpenItem,
            favorite = favoriteEntry,
            mobile = isMobileApp,
            showChannelIcons = showChannelIcons,
            nowPlayingTitle = nowPlaying,
            focusRequester = channelFocusRequester,
            onFocused = handleChannelFocus,
            onFocusHandler = focusHandler,
            onPreviewFocused =onPreviewFocused,
            onFavoriteToggle = onToggleFavorite
        )
    }
}
