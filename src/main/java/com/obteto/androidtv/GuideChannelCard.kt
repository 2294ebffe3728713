/*
 * Draws one row of the TV guide's channel list with the channel's logo, its name, the programme on
 * air and the next one, taken from the schedule passed in, and reports a click through onClick.
 * The row tracks its own focus in local state through EpgGuideFocusListener and uses it for the
 * background and border. Selection comes from the caller and changes only the border.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** A channel of the TV guide: its logo, name and the programmes on air and next. */
@Composable
internal fun GuideChannelCard(
    entry: Entry,
    schedule: EpgSchedule<Programme>?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Kept across recompositions. EpgGuideFocusListener writes it, and the background and border
    // below read it.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Focus outranks selection. A focused row gets the focus background and a 2 dp FocusGreen
    // border. A selected row that is not focused keeps the Panel background and gets a 2 dp
    // PlayerAccent border. Any other row gets a 1 dp Line border.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused.value) Color(0xFF19344A) else Panel)
            .border(
                if (focused.value || selected) 2.dp else 1.dp,
                if (focused.value) FocusGreen else if (selected) PlayerAccent else Line,
                shape,
            )
            .onFocusChanged(remember { EpgGuideFocusListener(focused) })
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank poster gives a null model, so AsyncImage loads nothing. Otherwise portalUrl
        // builds the address to load from the poster. The logo has no content description.
        AsyncImage(entry.poster.takeIf { it.isNotBlank() }?.let(::portalUrl), null, Modifier.size(56.dp, 32.dp))
        Column(Modifier.weight(1f)) {
            TvText(entry.name, fontSize = 15, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // With no schedule, or no programme on air, the fixed text shows instead. The
            // next-programme line below is left out entirely when there is none.
            TvText(schedule?.now?.title ?: "Sin información de la guía", color = Muted, fontSize = 12, maxLines = 1)
            schedule?.next?.let {
                TvText("Después: ${programmeTime(it.start)} ${it.title}", color = Muted, fontSize = 11, maxLines = 1)
            }
        }
    }
}
