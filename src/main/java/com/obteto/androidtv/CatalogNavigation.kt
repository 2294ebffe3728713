package com.obteto.androidtv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Focuses the poster at targetIndex, scrolling the grid to it first when it is not laid out. */
internal fun catalogFocusPoster(
    entries: List<Entry>,
    gridState: LazyGridState,
    posterFocusRequesters: List<FocusRequester>,
    scope: CoroutineScope,
    targetIndex: Int,
) {
    if (targetIndex !in entries.indices || targetIndex !in posterFocusRequesters.indices) return
    scope.launch {
        snapshotFlow { gridState.layoutInfo.totalItemsCount }.first { itemCountCovers(it, targetIndex) }
        if (gridState.layoutInfo.visibleItemsInfo.none { it.index == targetIndex }) gridState.scrollToItem(targetIndex)
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex } }
            .first { passThrough(it) }
        posterFocusRequesters[targetIndex].requestFocus()
    }
}

/**
 * Focuses the category at index, scrolling the column to it first; a channel focus still pending
 * is dropped, since focus leaves the channel list.
 */
internal fun catalogScreenFocusCategory(
    categories: List<Shelf>,
    categoryListState: LazyListState,
    categoryFocusRequesters: List<FocusRequester>,
    navigationScope: CoroutineScope,
    focusFirstLiveChannel: MutableState<Boolean>,
    requestedLiveChannelId: MutableState<String?>,
    requestedLiveCategoryId: MutableState<String?>,
    index: Int,
) {
    if (index !in categories.indices || index !in categoryFocusRequesters.indices) return
    focusFirstLiveChannel.value = false
    requestedLiveChannelId.value = null
    requestedLiveCategoryId.value = null
    navigationScope.launch {
        snapshotFlow { categoryListState.layoutInfo }.first { layoutCoversIndex(it, index) }
        if (categoryListState.layoutInfo.visibleItemsInfo.none { it.index == index }) categoryListState.scrollToItem(index)
        snapshotFlow { categoryListState.layoutInfo.visibleItemsInfo.any { it.index == index } }
            .first { passThrough(it) }
        categoryFocusRequesters[index].requestFocus()
    }
}

/**
 * Asks the channel list to focus the channel at index: the list centres it and focuses it once it
 * is laid out. Keys pressed meanwhile count from this channel (pendingChannelIndex).
 */
internal fun focusLiveChannel(
    entries: List<Entry>,
    channelListState: LazyListState,
    channelFocusRequesters: List<FocusRequester>,
    requestedLiveCategoryId: MutableState<String?>,
    focusFirstLiveChannel: MutableState<Boolean>,
    requestedLiveChannelId: MutableState<String?>,
    index: Int,
) {
    val entry = entries.getOrNull(index) ?: return
    // A row on screen takes focus at once; the list still centres it.
    if (channelListState.layoutInfo.visibleItemsInfo.any { it.index == index && it.offset >= 0 }) {
        channelFocusRequesters.getOrNull(index)?.requestFocus()
    }
    requestedLiveCategoryId.value = null
    requestedLiveChannelId.value = entry.id
    focusFirstLiveChannel.value = true
}

/** Asks the channel list to focus its channel on air, or its first one. */
internal fun catalogScreenFocusFirstChannel(
    requestedLiveCategoryId: MutableState<String?>,
    requestedLiveChannelId: MutableState<String?>,
    focusFirstLiveChannel: MutableState<Boolean>,
) {
    requestedLiveCategoryId.value = null
    requestedLiveChannelId.value = null
    focusFirstLiveChannel.value = true
}

/** Chooses a category; on live TV a channel focus still pending is dropped. */
internal fun catalogScreenSelectCategory(
    isLive: Boolean,
    onCategory: (String) -> Unit,
    requestedLiveCategoryId: MutableState<String?>,
    requestedLiveChannelId: MutableState<String?>,
    focusFirstLiveChannel: MutableState<Boolean>,
    categoryId: String,
) {
    if (isLive) {
        requestedLiveCategoryId.value = categoryId
        requestedLiveChannelId.value = null
        focusFirstLiveChannel.value = false
    }
    onCategory(categoryId)
}

/**
 * Down from the catalog's search row goes to the first poster on screen, or to the first category
 * when there are no titles. Only key-down on TV is handled.
 */
internal fun catalogScreenNavigateSearch(
    isMobileApp: Boolean,
    categories: List<Shelf>,
    vodGridState: LazyGridState,
    entries: List<Entry>,
    categoryListState: LazyListState,
    categoryFocusRequesters: List<FocusRequester>,
    navigationScope: CoroutineScope,
    focusFirstLiveChannel: MutableState<Boolean>,
    requestedLiveChannelId: MutableState<String?>,
    requestedLiveCategoryId: MutableState<String?>,
    posterFocusRequesters: List<FocusRequester>,
    event: AndroidKeyEvent,
): Boolean {
    if (isMobileApp || event.action != AndroidKeyEvent.ACTION_DOWN || event.keyCode != AndroidKeyEvent.KEYCODE_DPAD_DOWN) {
        return false
    }
    if (entries.isNotEmpty()) {
        catalogFocusPoster(
            entries, vodGridState, posterFocusRequesters, navigationScope,
            vodGridState.firstVisibleItemIndex.coerceAtMost(entries.lastIndex),
        )
    } else {
        catalogScreenFocusCategory(
            categories, categoryListState, categoryFocusRequesters, navigationScope, focusFirstLiveChannel,
            requestedLiveChannelId, requestedLiveCategoryId, 0,
        )
    }
    return true
}

internal fun catalogScreenSetFocusedVod(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}

internal fun catalogScreenSetFocusedLive(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}

/** The row the next key moves from: the channel a focus request still waits for, else this row. */
internal fun pendingChannelIndex(entries: List<Entry>, requestedLiveChannelId: MutableState<String?>, index: Int): Int =
    requestedLiveChannelId.value?.let { id -> entries.indexOfFirst { it.id == id }.takeIf { it >= 0 } } ?: index

/**
 * Up and Down move along the channel list (consumed at both ends, so focus stays in it) and Left
 * goes to the selected category. Only key-down is handled.
 */
internal fun handleLiveListKey(
    event: KeyEvent,
    currentIndex: Int,
    itemCount: Int,
    onFocusChannel: (Int) -> Unit,
    onFocusCategory: () -> Unit,
): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    when (event.key) {
        Key.DirectionUp -> if (currentIndex > 0) onFocusChannel(currentIndex - 1)
        Key.DirectionDown -> if (currentIndex < itemCount - 1) onFocusChannel(currentIndex + 1)
        Key.DirectionLeft -> onFocusCategory()
        else -> return false
    }
    return true
}
