/*
 * Renders the guide card for items[index], showing its schedule at the current EPG time and
 * marking it selected when its id matches selectedChannel's.
 */
package com.obteto.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun TvGuideChannelItem(
    items: List<Entry>,
    guides: Map<String, LiveGuide>,
    selectedChannel: Entry?,
    onSelectChannel: (Entry) -> Unit,
    index: Int
) {
    val entry = items[index]
    val guide = guides[entry.id]
    GuideChannelCard(
        entry = entry,
        schedule = guide?.atTime(LocalEpgNowMillis.current),
        selected = entry.id == selectedChannel?.id,
        onClick = remember(onSelectChannel, entry) {
            TvGuideSelectChannelAction(onSelectChannel, entry)
        }
    )
}
