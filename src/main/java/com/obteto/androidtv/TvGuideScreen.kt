/*
 * Shows the guide for the channel held in guideChannel, or for the first channel when nothing is
 * chosen. The programme list comes from that channel's LiveGuide, with every programme that ended
 * before the current EPG time removed. One effect starts onLoad once. A second effect scrolls to
 * the chosen channel's row and focuses it, and it runs again when the channel list switches
 * between empty and filled. Choosing a row writes guideChannel, and the right column recomposes
 * for the new channel.
 */
package com.obteto.androidtv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The TV guide: the channels on the left (OK shows a channel's programmes), and the chosen
 * channel's programmes from the one on air onwards, with its progress, on the right. While a
 * recording is being scheduled from the guide, a programme yet to start can be chosen.
 */
@Composable
internal fun TvGuideScreen(
    channels: List<Entry>,
    liveGuides: Map<String, LiveGuide>,
    guideChannel: MutableState<Entry?>,
    error: String,
    onLoad: suspend () -> Unit,
    onRecordings: () -> Unit,
    onProgrammeSelected: ((Programme) -> Unit)?,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val channelListState = rememberLazyListState()
    // There is one requester per channel, rebuilt whenever the list changes, so that each index
    // matches a row of the LazyColumn.
    val channelFocus = remember(channels) { List(channels.size) { FocusRequester() } }
    val channel = guideChannel.value ?: channels.firstOrNull()
    val now = LocalEpgNowMillis.current
    // A programme that has started but not yet ended is kept. With no channel, or no guide for it,
    // the list is empty.
    val programmes = liveGuides[channel?.id]?.items.orEmpty().filter { programmeEpoch(it.end) > now }
    // onLoad runs once each time the screen is entered; if the screen leaves while it is still
    // running, its work is cancelled.
    LaunchedEffect(Unit) { onLoad() }
    // The key is whether the list is empty, not the list itself. So the effect runs on first
    // composition and again when the channels arrive after loading, but not on every change to the
    // list.
    LaunchedEffect(channels.isEmpty()) {
        // A channel that is not found gives -1, which becomes 0, the first row.
        val index = channels.indexOfFirst { it.id == channel?.id }.coerceAtLeast(0)
        // With no channels, index 0 is outside the indices and nothing is focused.
        if (index !in channelFocus.indices) return@LaunchedEffect
        // Scrolling first composes the row, which attaches its requester before focus is asked for
        // on a later frame.
        channelListState.scrollToItem(index)
        requestFocusOnNextFrame(channelFocus[index])
    }
    Column(Modifier.fillMaxSize().background(Color(0xFF050B15)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TvText("Guía de TV", fontSize = 24, fontWeight = FontWeight.Bold)
            TvText(channel?.name.orEmpty(), color = Muted, fontSize = 20, maxLines = 1)
            ActionButton("Grabaciones", onRecordings)
        }
        if (error.isNotBlank()) TvText(error, color = Color(0xFFFF9AA8), fontSize = 14)
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(Modifier.width(300.dp).fillMaxHeight(), channelListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    count = channels.size,
                    key = ItemKeyAt({ (it as Entry).id }, channels),
                    contentType = TvGuideItemContentType(NullContentType, channels),
                ) { index ->
                    Box(Modifier.focusRequester(channelFocus[index])) {
                        // Choosing a row writes guideChannel, and the next composition recomputes
                        // channel and programmes from it.
                        TvGuideChannelItem(channels, liveGuides, channel, { guideChannel.value = it }, index)
                    }
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // When the list is empty, the items call below adds no rows, so only this message
                // shows.
                if (programmes.isEmpty()) {
                    item { TvText("No hay programación para este canal.", color = Muted) }
                }
                // No key is given, so rows are identified by their position.
                items(count = programmes.size, contentType = EpgGuideItemContentType(NullContentType, programmes)) { index ->
                    EpgGuideItem(programmes, index, onProgrammeSelected)
                }
            }
        }
    }
}
