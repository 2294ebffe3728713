/*
 * Fetches the programme guide, parses it off the main thread, then rewrites each live entry's
 * subtitle with its current programme and, in live mode, refreshes the visible list.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLiveGuides(
    liveGuides: MutableState<Map<String, LiveGuide>>,
    allLiveEntries: MutableState<List<Entry>>,
    mode: MutableState<String>,
    selectedCategory: MutableState<String>,
    recentEntries: MutableState<List<Entry>>,
    favoriteEntries: MutableState<List<Entry>>,
    entries: MutableState<List<Entry>>
) {
    // Any request failure leaves all state unchanged by returning early.
    val programmes = runCatching { ObtetoApi.request("/api/app/epg").optJSONObject("programmes") }
        .getOrElse { return }
    liveGuides.value = withContext(Dispatchers.Default) { parseLiveGuides(programmes) }
    // Entries with no current programme get an empty subtitle, clearing any older one.
    allLiveEntries.value = allLiveEntries.value.map { item ->
        val current = liveGuides.value[item.id]?.now
        item.copy(
            subtitle = current?.let {
                "${programmeTime(it.start)}–${programmeTime(it.end)} · ${it.title}"
            }.orEmpty()
        )
    }
    if (mode.value == "live") {
        entries.value = allLiveEntries.liveEntriesFor(recentEntries, favoriteEntries, selectedCategory.value)
    }
}
