package com.obteto.androidtv

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/** The guide of each channel from /api/app/epg's "programmes" (channel id to its programmes). */
internal fun parseLiveGuides(programmes: JSONObject?): Map<String, LiveGuide> {
    if (programmes == null) return emptyMap()
    val now = System.currentTimeMillis()
    return programmes.keys().asSequence().associateWith { channelId ->
        val list = programmes.optJSONArray(channelId) ?: JSONArray()
        val items = completeEpgSchedule(
            (0 until list.length()).mapNotNull(list::optJSONObject).map {
                Programme(it.optString("title"), it.optString("description"), it.optString("start"), it.optString("end"))
            },
            ProgrammeStartSelector,
            ProgrammeEndSelector,
        )
        val schedule = LiveGuide(items = items).atTime(now)
        LiveGuide(schedule.now, schedule.next, items)
    }
}

/**
 * The channels of a live category: all of them, the recently watched or favourite ones as the
 * lists hold them now (a channel gone from the lists is left out), or those of a server category.
 */
internal fun MutableState<List<Entry>>.liveEntriesFor(
    recentEntries: MutableState<List<Entry>>,
    favoriteEntries: MutableState<List<Entry>>,
    category: String,
): List<Entry> {
    val channels = value
    val saved = when (category) {
        "all" -> return channels
        "viewed" -> recentEntries.value
        "favorites" -> favoriteEntries.value
        else -> return channels.filter { it.categoryId == category }
    }
    return saved.filter { it.type == "live" }.mapNotNull { entry -> channels.firstOrNull { it.id == entry.id } }
}
