/*
 * Draws one focusable row of a catalog list: an optional logo or poster, the name, then either the
 * programme on air with its progress or the subtitle, and a star that toggles the favourite. Focus
 * lives in local state that colours the row and reports the entry through onFocused. A preview key
 * handler takes Menu and, on live rows, Right before anything else and passes every other key to
 * keyHandler; OK or a tap reaches onOpen through clickable.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * A row of a catalog list: a channel with the programme on air, or a title. OK opens it, the star
 * (or the Menu key on TV) toggles the favourite; on a TV channel row Right goes to the preview.
 */
@Composable
internal fun CatalogListItem(
    entry: Entry,
    selected: Boolean,
    favorite: Boolean,
    onOpen: () -> Unit,
    onFavoriteToggle: () -> Unit,
    isLive: Boolean = false,
    mobile: Boolean = false,
    showChannelIcons: Boolean = true,
    nowPlaying: Programme? = null,
    focusRequester: FocusRequester? = null,
    onFocused: (Entry) -> Unit = {},
    keyHandler: (KeyEvent) -> Boolean = CatalogListItemKeyFilter,
    onPreviewFocused: () -> Unit = {},
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // The border shows two separate states: green and thick while focused, accent and thick when
    // this is the selected entry without focus, thin grey otherwise.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(shape)
            .background(if (focused) Color(0xFF19344A) else Panel)
            .border(
                if (focused || selected) 2.dp else 1.dp,
                if (focused) FocusGreen else if (selected) PlayerAccent else Line,
                shape,
            )
            .onFocusChanged {
                focused = it.isFocused
                // onFocused fires only when focus is gained, not when it is lost, so the caller
                // learns of each row as focus lands on it.
                if (it.isFocused) onFocused(entry)
            }
            .onPreviewKeyEvent { event ->
                if (!mobile && event.type == KeyEventType.KeyDown && (event.key == Key.Menu || isLive && event.key == Key.DirectionRight)) {
                    if (event.key == Key.Menu) onFavoriteToggle() else onPreviewFocused()
                    true
                } else {
                    keyHandler(event)
                }
            }
            .clickable(onClick = onOpen)
            .padding(horizontal = 10.dp, vertical = if (mobile) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showChannelIcons) {
            // A blank poster loads nothing instead of a portal URL; live rows get a wide 56×32
            // logo, other rows a tall 32×48 poster.
            AsyncImage(
                entry.poster.takeIf { it.isNotBlank() }?.let(::portalUrl),
                null,
                if (isLive) Modifier.size(56.dp, 32.dp) else Modifier.size(32.dp, 48.dp),
            )
        }
        // weight(1f) gives the text all the width left, keeping the star at the row's end.
        Column(Modifier.weight(1f)) {
            TvText(entry.name, fontSize = if (mobile) 14 else 16, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The programme on air wins over the subtitle; a live row without a programme shows
            // only its name.
            if (nowPlaying != null) {
                TvText(
                    "${programmeTime(nowPlaying.start)}–${programmeTime(nowPlaying.end)} · ${nowPlaying.title}",
                    color = Muted,
                    fontSize = 12,
                    maxLines = 1,
                )
                ProgrammeProgress(nowPlaying, Modifier.padding(top = 4.dp))
            } else if (!isLive && entry.subtitle.isNotBlank()) {
                TvText(entry.subtitle, color = Muted, fontSize = 12, maxLines = 1)
            }
        }
        // The star has its own clickable, so tapping it toggles the favourite without opening the
        // entry.
        TvText(
            if (favorite) "★" else "☆",
            Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onFavoriteToggle).padding(6.dp),
            color = if (favorite) FocusGreen else Muted,
            fontSize = 20,
        )
    }
}
