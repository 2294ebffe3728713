/*
 * Builds the catalog screen for live TV or for movies and series and steers D-pad focus through
 * it. The caller owns the data and its loading; this code keeps the UI side: list and grid states,
 * one FocusRequester per category and per entry, rebuilt whenever those lists change, and three
 * shared values (requestedLiveCategoryId, requestedLiveChannelId, focusFirstLiveChannel) that key
 * handlers write and a LaunchedEffect reads to scroll and then focus. Other effects handle
 * opening, the first listing, the return from a title, a first page, loading more near the end and
 * errors. Categories, content and, on TV live, a preview panel sit side by side.
 */
package com.obteto.androidtv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/** The sorts of a movie or series category, in the order the sort button goes through them. */
internal val VOD_SORTS = listOf("recent" to "Recientes", "name" to "A-Z", "za" to "Z-A", "rating" to "Valoración", "year" to "Año")

/** The key of a title in lists and return positions, e.g. "movie:2001". */
internal fun entryKey(entry: Entry): String = ContentKind.key(entry.type, entry.id)

/** Fill of a category row: green when selected, light when only focused. */
internal fun categoryRowFill(selected: Boolean, highlighted: Boolean): Color = when {
    // Selection wins over the focus highlight, so a focused selected row stays green.
    selected -> FocusGreen
    highlighted -> Color(0xFFD7E9F7)
    else -> Panel
}

/**
 * The catalog of kind "live" (categories, channels with the programme on air, the focused
 * channel's preview) or "movies"/"series" (categories, search, sort and the poster grid, paged).
 * ObtetoApp holds the catalog's state and loads it (onOpen, onCategory...).
 */
@Composable
internal fun CatalogScreen(
    isMobileApp: Boolean,
    kind: String,
    title: String,
    categories: List<Shelf>,
    selectedCategory: String,
    entries: List<Entry>,
    loading: Boolean,
    error: String,
    page: Int,
    pageCount: Int,
    total: Int,
    loadingMore: Boolean,
    loadMoreError: String,
    sort: String,
    query: String,
    liveGuides: Map<String, LiveGuide>,
    selectedLive: Entry?,
    pendingVodReturnPosition: MutableState<CatalogReturnPosition?>,
    isFavorite: (Entry) -> Boolean,
    onOpen: () -> Unit,
    onCategory: (String) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onRetryLoadMore: () -> Unit,
    onSort: () -> Unit,
    onSearch: (String) -> Unit,
    onEntry: (Entry) -> Unit,
    onPosterOpen: (Entry, CatalogReturnPosition) -> Unit,
    onFavorite: (Entry) -> Unit,
    onFocusedChannel: (Entry) -> Unit,
    onGuide: () -> Unit,
    onLeave: () -> Unit,
    livePreview: @Composable (Entry?) -> Unit,
) {
    val isLive = kind == "live"
    val navigationScope = rememberCoroutineScope()
    val homeFocusRequester = remember { FocusRequester() }
    val searchFocusRequester = remember { FocusRequester() }
    val previewFocusRequester = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    val vodGridState = rememberLazyGridState()
    val vodListState = rememberLazyListState()
    // Keyed on the lists, so every new list from the caller gets fresh requesters; lookups below
    // use getOrNull or index checks, because an index can outlive the list it came from.
    val categoryFocusRequesters = remember(categories) { List(categories.size) { FocusRequester() } }
    val itemFocusRequesters = remember(entries) { List(entries.size) { FocusRequester() } }
    // These three values form one channel-focus request: a category id blocks it, a channel id
    // names its target, and focusFirstLiveChannel arms the effect that centres and focuses that
    // channel.
    val requestedLiveCategoryId = remember { mutableStateOf<String?>(null) }
    val requestedLiveChannelId = remember { mutableStateOf<String?>(null) }
    val focusFirstLiveChannel = remember { mutableStateOf(false) }
    val liveFocused = remember { mutableStateOf(false) }
    val searchFocused = remember { mutableStateOf(false) }
    // Set once focus has entered the catalog, so later reloads do not pull focus back to the
    // start.
    val initialFocusDone = remember { mutableStateOf(false) }
    // Holds the initial-focus effect back until onOpen has been called for this kind.
    val opened = remember { mutableStateOf(false) }
    // The grid and its cell helper both use this count: five posters a row on TV, three on a
    // phone.
    val posterColumns = if (isMobileApp) 3 else 5

    // Back leaves the catalog exactly as "Inicio" does.
    BackHandler(onBack = onLeave)
    LaunchedEffect(kind) {
        // Restarts when kind changes, so switching between live and movies or series reloads
        // through onOpen.
        onOpen()
        opened.value = true
        // Focus waits on "Inicio" until the catalog takes it (see below).
        withFrameNanos { }
        // One frame later the buttons are laid out; if the catalog has already taken focus by
        // then, "Inicio" is left alone.
        if (!initialFocusDone.value) homeFocusRequester.requestFocus()
    }
    // Focus enters the catalog once it is listed: the channel on air, or the selected category.
    LaunchedEffect(opened.value, entries.isEmpty(), categories.isEmpty(), loading) {
        // Phones skip this effect, and an empty category list leaves focus on "Inicio"; the keys
        // include loading and list emptiness, so the effect runs again when the first listing
        // arrives.
        if (!opened.value || loading || initialFocusDone.value || isMobileApp || categories.isEmpty()) return@LaunchedEffect
        // A pending return position is handled by its own effect below, which sets
        // initialFocusDone itself.
        if (pendingVodReturnPosition.value != null) return@LaunchedEffect
        // A live catalog with categories but no channels leaves initialFocusDone false, so the
        // effect tries again once channels appear.
        if (isLive && entries.isNotEmpty()) {
            initialFocusDone.value = true
            catalogScreenFocusFirstChannel(requestedLiveCategoryId, requestedLiveChannelId, focusFirstLiveChannel)
        } else if (!isLive) {
            initialFocusDone.value = true
            // Movies and series focus the selected category even when it has no titles.
            CatalogSelectedCategoryFocusAction(
                categories, categoryListState, categoryFocusRequesters, navigationScope, focusFirstLiveChannel,
                requestedLiveChannelId, requestedLiveCategoryId, selectedCategory,
            ).invoke()
        }
    }
    // A channel focus request centres the channel in the list, then focuses it.
    LaunchedEffect(focusFirstLiveChannel.value, requestedLiveChannelId.value, requestedLiveCategoryId.value, entries) {
        // Runs only when armed; a category choice still pending blocks the channel focus.
        if (!isLive || !focusFirstLiveChannel.value || requestedLiveCategoryId.value != null) return@LaunchedEffect
        // The target is the requested channel, else the channel on air in selectedLive; a negative
        // index skips straight to clearing the request.
        val index = LiveListNavigation.preferredIndex(entries.map { it.id }, requestedLiveChannelId.value ?: selectedLive?.id)
        if (index >= 0) {
            // Waits until the list has a height, since the centring offset needs it.
            snapshotFlow { channelListState.layoutInfo.viewportSize.height > 0 }.first { passThrough(it) }
            val info = channelListState.layoutInfo
            // Row height comes from the first visible row, or 0 when none is laid out yet.
            val rowHeight = info.visibleItemsInfo.firstOrNull()?.size ?: 0
            channelListState.scrollToItem(index, LiveListNavigation.centeredOffset(info.viewportSize.height, rowHeight))
            snapshotFlow { channelListState.layoutInfo.visibleItemsInfo.any { it.index == index } }
                .first { passThrough(it) }
            // Focus is requested only once the row is composed, so the requester is attached.
            itemFocusRequesters.getOrNull(index)?.requestFocus()
        }
        // The request is cleared even when no row was found, so it does not fire again on the next
        // list; clearing changes the keys, and the rerun returns at once.
        focusFirstLiveChannel.value = false
        requestedLiveChannelId.value = null
    }
    // Coming back from a title restores the grid's scroll and focuses that title again.
    LaunchedEffect(pendingVodReturnPosition.value, entries, loading) {
        // The position stays pending until a movie or series list has loaded, and meanwhile it
        // holds off the initial-focus and first-page effects.
        val position = pendingVodReturnPosition.value ?: return@LaunchedEffect
        if (isLive || loading || entries.isEmpty()) return@LaunchedEffect
        initialFocusDone.value = true
        // Scrolls back first, so the title is near its row when catalogFocusPoster runs;
        // viewportIndex is given the entry count of the list now loaded.
        vodGridState.scrollToItem(position.viewportIndex(entries.size), position.scrollOffset)
        // When targetIndex finds no title among the current keys, only the scroll is restored.
        position.targetIndex(entries.map(::entryKey))?.let {
            catalogFocusPoster(entries, vodGridState, itemFocusRequesters, navigationScope, it)
        }
        // Cleared after use, so the initial-focus and first-page effects resume.
        pendingVodReturnPosition.value = null
    }
    // A category's first page (chosen, sorted or searched) shows from its first row.
    LaunchedEffect(entries) {
        // Only page 1 resets the scroll; later pages leave it where it is, and a pending return
        // position keeps its own scroll.
        if (isLive || page != 1 || pendingVodReturnPosition.value != null || entries.isEmpty()) return@LaunchedEffect
        if (isMobileApp) vodListState.scrollToItem(0) else vodGridState.scrollToItem(0)
    }
    // The next page loads as the grid (the list on a phone) nears its end.
    LaunchedEffect(vodGridState, entries, isLive) {
        // Keyed on entries, so the collector is rebuilt with each new list.
        if (isLive) return@LaunchedEffect
        // Watches the index of the last visible item; -1 (nothing shown) is dropped, and
        // distinctUntilChanged hands each new index to the collector only once.
        snapshotFlow {
            (if (isMobileApp) vodListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index else vodGridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index) ?: -1
        }
            .filter { it >= 0 }
            .distinctUntilChanged()
            .collect(CatalogScreenLoadMoreCollector<Entry>(entries, onLoadMore))
    }
    LaunchedEffect(error) {
        // On TV an error moves focus to "Reintentar" one frame later, after the button is
        // composed.
        if (error.isNotBlank() && !isMobileApp) {
            withFrameNanos { }
            requestRetryFocus(retryFocus)
        }
    }

    // Built once per composition and shared by both channel lists below.
    val channelRow = ChannelItemContent(
        entries, isMobileApp, selectedLive, isFavorite, liveGuides, itemFocusRequesters, onFocusedChannel, entries,
        channelListState, categories, categoryListState, categoryFocusRequesters, navigationScope, selectedCategory,
        onEntry, onFavorite, requestedLiveChannelId, requestedLiveCategoryId, focusFirstLiveChannel, previewFocusRequester,
    )

    Column(Modifier.fillMaxSize().liveBackdrop(LocalTvLiveVideoPlacement.current).background(Color(0xFF050B15)).padding(if (isMobileApp) 12.dp else 20.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Two preview handlers are chained here: the first sees each key first, and the second
            // gets only what the first leaves; remember keeps each handler until its keys change.
            ActionButton(
                "Inicio",
                onLeave,
                Modifier
                    .focusRequester(homeFocusRequester)
                    .onPreviewKeyEvent(
                        remember(isLive, isMobileApp, categories, selectedCategory) {
                            CatalogScreenCategoryKeyHandler(
                                isLive, isMobileApp, categories, selectedCategory, categoryListState, categoryFocusRequesters,
                                navigationScope, focusFirstLiveChannel, requestedLiveChannelId, requestedLiveCategoryId,
                            )
                        },
                    )
                    .onPreviewKeyEvent(
                        remember(isMobileApp, categories) { CatalogScreenSearchKeyHandler(isMobileApp, categories, searchFocusRequester) },
                    ),
            )
            TvText(title, fontSize = if (isMobileApp) 20 else 24, fontWeight = FontWeight.Bold)
            if (isLive) {
                ActionButton(
                    "Guía de TV",
                    onGuide,
                    Modifier.onPreviewKeyEvent(
                        remember(isMobileApp) {
                            CatalogLiveKeyHandler(isLive, isMobileApp, homeFocusRequester, requestedLiveCategoryId, requestedLiveChannelId, focusFirstLiveChannel)
                        },
                    ),
                )
            } else {
                // Hidden at zero, singular for one title.
                if (total > 0) TvText(if (total == 1) "1 título" else "$total títulos", color = Muted, fontSize = 14)
                // Beside "Inicio" (Right from it) and above the search field, which keeps Left and Right.
                ActionButton(
                    "Orden: " + (VOD_SORTS.firstOrNull { it.first == sort }?.second ?: "A-Z"),
                    onSort,
                    Modifier.onPreviewKeyEvent(
                        remember(isMobileApp, categories, entries, itemFocusRequesters) {
                            // Gets the same arguments as the search field's key handler below.
                            CatalogScreenSearchNavigator(
                                isMobileApp, categories, vodGridState, entries, categoryListState, categoryFocusRequesters,
                                navigationScope, focusFirstLiveChannel, requestedLiveChannelId, requestedLiveCategoryId,
                                itemFocusRequesters,
                            )
                        },
                    ),
                )
            }
        }
        // Phones show categories as a horizontal strip above the content; TV shows them as a
        // column on the left.
        if (isMobileApp) {
            LazyRow(Modifier.padding(vertical = 10.dp), categoryListState, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    count = categories.size,
                    key = ItemKeyLookup({ (it as Shelf).id }, categories),
                    contentType = CatalogItemContentType(NullContentType, categories),
                ) { index ->
                    CatalogCategoryItem(
                        index, categories, categories, selectedCategory, isMobileApp, false, 34.dp, isLive,
                        categoryFocusRequesters, onCategory, homeFocusRequester, requestedLiveCategoryId,
                        requestedLiveChannelId, focusFirstLiveChannel,
                    )
                }
            }
        }
        // weight(1f) gives this row all the height left under the header.
        Row(Modifier.weight(1f).padding(top = if (isMobileApp) 0.dp else 14.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (!isMobileApp) {
                val categoryRow = CatalogCategoryRowContent(
                    categories, categories, selectedCategory, isMobileApp, false, 40.dp, isLive, entries, vodGridState,
                    itemFocusRequesters, navigationScope, categoryFocusRequesters, categoryListState, onCategory,
                    homeFocusRequester, searchFocusRequester, requestedLiveCategoryId, requestedLiveChannelId,
                    focusFirstLiveChannel,
                )
                // Categories keep a fixed 220 dp width; the content column takes the rest.
                LazyColumn(Modifier.width(220.dp).fillMaxHeight(), categoryListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        count = categories.size,
                        key = CatalogItemKeyFunction({ _, shelf -> shelf.id }, categories),
                        contentType = CatalogItemContentTypeFunction(categories),
                    ) { index -> categoryRow(this, index) }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!isLive) {
                    // The search box draws its border from searchFocused, which the text field's
                    // focus listener sets.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(Panel, RoundedCornerShape(10.dp))
                            .border(if (searchFocused.value) 2.dp else 1.dp, if (searchFocused.value) FocusGreen else Line, RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The hint lies under the text field in the Box and shows only while the
                        // query is empty.
                        if (query.isEmpty()) TvText("Buscar en $title", color = Muted, fontSize = 14)
                        // Each keystroke goes straight to onSearch; the field shows only the query
                        // the caller passes back.
                        BasicTextField(
                            value = query,
                            onValueChange = onSearch,
                            singleLine = true,
                            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                            cursorBrush = SolidColor(FocusGreen),
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(searchFocusRequester)
                                .onFocusChanged(remember { CatalogSearchFocusListener(searchFocused) })
                                .onPreviewKeyEvent(
                                    remember(isMobileApp, categories, entries, itemFocusRequesters) {
                                        CatalogNavigateSearchKeyHandler(
                                            isMobileApp, categories, vodGridState, entries, categoryListState, categoryFocusRequesters,
                                            navigationScope, focusFirstLiveChannel, requestedLiveChannelId, requestedLiveCategoryId,
                                            itemFocusRequesters,
                                        )
                                    },
                                )
                                .onKeyEvent(CatalogSearchFieldKeyFilter),
                        )
                    }
                }
                when {
                    // Order matters: "Cargando…" shows only when nothing is listed, so a reload
                    // keeps old entries on screen, and an error wins over an empty list.
                    loading && entries.isEmpty() -> TvText("Cargando…", color = Muted)
                    error.isNotBlank() -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        TvText(error, color = Color(0xFFFF9AA8), fontSize = 15)
                        ActionButton("Reintentar", onRetry, Modifier.focusRequester(retryFocus))
                    }
                    entries.isEmpty() -> TvText(
                        if (isLive) "No hay canales en esta categoría." else "No hay títulos en esta categoría.",
                        color = Muted,
                    )
                    // Phones get a plain channel list, without the focus listener and without the
                    // preview panel.
                    isLive && isMobileApp -> LazyColumn(Modifier.fillMaxSize(), channelListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(
                            count = entries.size,
                            key = KeyedItemLookup({ (it as Entry).id }, entries),
                            contentType = ChannelItemContentType(NullContentType, entries),
                        ) { index -> channelRow(this, index) }
                    }
                    // liveFocused tracks whether focus is anywhere inside the channel list; the
                    // preview panel shows its key hint only then.
                    isLive -> LazyColumn(
                        Modifier.fillMaxSize().onFocusChanged(remember { CatalogLiveFocusListener(liveFocused) }),
                        channelListState,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        items(
                            count = entries.size,
                            key = ChannelItemKey({ _, entry -> entry.id }, entries),
                            contentType = ChannelItemType(entries),
                        ) { index -> channelRow(this, index) }
                    }
                    // Phones show movies and series as rows, scrolled by vodListState, which the
                    // first-page and load-more effects read on phones.
                    isMobileApp -> {
                        val row = CatalogListItemContent(entries, isFavorite, onEntry, onFavorite)
                        LazyColumn(Modifier.fillMaxSize(), vodListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            items(
                                count = entries.size,
                                key = CatalogListItemKeys(::entryKey, entries),
                                contentType = CatalogListItemContentTypes(NullContentType, entries),
                            ) { index -> row(this, index) }
                        }
                    }
                    else -> {
                        // Each poster cell gets the paging state and the focus targets it needs to
                        // move to categories, the search field or the next page.
                        val cell = CatalogGridItemContent(
                            entries, entries, itemFocusRequesters, isMobileApp, posterColumns, vodGridState, navigationScope,
                            page, pageCount, loadingMore, loadMoreError, onRetryLoadMore, onLoadMore, categories,
                            categoryListState, categoryFocusRequesters, selectedCategory, onPosterOpen, onEntry, isMobileApp,
                            searchFocusRequester, focusFirstLiveChannel, requestedLiveChannelId, requestedLiveCategoryId,
                        )
                        LazyVerticalGrid(
                            GridCells.Fixed(posterColumns),
                            Modifier.fillMaxSize(),
                            vodGridState,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(
                                count = entries.size,
                                key = CatalogGridItemKeys(::entryKey, entries),
                                span = CatalogGridItemSpans({ _, _ -> GridItemSpan(1) }, entries),
                                contentType = CatalogGridItemContentTypes(NullContentType, entries),
                            ) { index -> cell(this, index) }
                            // A footer shows "Cargando más…" or, when the next page failed, the
                            // error with its own retry.
                            if (loadingMore || loadMoreError.isNotBlank()) {
                                // maxLineSpan stretches the footer across all the columns; the key
                                // "more" never matches an entry key such as "movie:2001".
                                item(key = "more", span = { GridItemSpan(maxLineSpan) }) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                        if (loadMoreError.isBlank()) {
                                            TvText("Cargando más…", color = Muted)
                                        } else {
                                            TvText(loadMoreError, color = Color(0xFFFF9AA8), fontSize = 14)
                                            ActionButton("Reintentar", onRetryLoadMore)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only TV live gets the preview panel, which shares the row equally with the content
            // column.
            if (isLive && !isMobileApp) {
                LivePreviewPanel(
                    selectedLive, liveGuides, liveFocused.value, previewFocusRequester,
                    onEntry,
                    {
                        // Left from the preview focuses the selected channel's row, or the first
                        // row when that channel is not listed.
                        CatalogLiveChannelFocusHandler(
                            entries, channelListState, itemFocusRequesters, requestedLiveCategoryId, focusFirstLiveChannel,
                            requestedLiveChannelId,
                        ).invoke(entries.indexOfFirst { it.id == selectedLive?.id }.coerceAtLeast(0))
                    },
                    livePreview,
                )
            }
        }
    }
}

/**
 * The focused channel beside the list: the player's preview (livePreview), its name and the
 * programmes on air and next. OK plays it, Left goes back to its row.
 */
@Composable
private fun RowScope.LivePreviewPanel(
    channel: Entry?,
    liveGuides: Map<String, LiveGuide>,
    listFocused: Boolean,
    previewFocusRequester: FocusRequester,
    onEntry: (Entry) -> Unit,
    onBackToList: () -> Unit,
    livePreview: @Composable (Entry?) -> Unit,
) {
    // This local state only draws the preview's border.
    val focused = remember { mutableStateOf(false) }
    // Null without a channel or without a guide for it; atTime picks the programmes for the EPG
    // clock in LocalEpgNowMillis.
    val schedule = channel?.let { liveGuides[it.id]?.atTime(LocalEpgNowMillis.current) }
    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .liveBackdrop(LocalTvLiveVideoPlacement.current)
                .background(Color.Black, RoundedCornerShape(10.dp))
                .border(if (focused.value) 2.dp else 1.dp, if (focused.value) FocusGreen else Line, RoundedCornerShape(10.dp))
                .focusRequester(previewFocusRequester)
                .onFocusChanged { focused.value = it.isFocused }
                .onPreviewKeyEvent { event ->
                    (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft).also { if (it) onBackToList() }
                }
                .clickable { channel?.let(onEntry) },
            contentAlignment = Alignment.Center,
        ) {
            // The caller draws the video; a null channel is passed on as is.
            livePreview(channel)
        }
        TvText(channel?.name ?: "Elige un canal.", fontSize = 20, fontWeight = FontWeight.Bold, maxLines = 1)
        // The lines for now and next each show only when the guide has that programme.
        schedule?.now?.let {
            TvText("${programmeTime(it.start)}–${programmeTime(it.end)} · ${it.title}", fontSize = 15, maxLines = 2)
            ProgrammeProgress(it)
        }
        schedule?.next?.let { TvText("Después: ${programmeTime(it.start)} ${it.title}", color = Muted, fontSize = 13, maxLines = 1) }
        // The hint shows only while focus is in the channel list.
        if (listFocused) TvText("OK: ver a pantalla completa · Menú: favorito", color = Muted, fontSize = 12)
    }
}
