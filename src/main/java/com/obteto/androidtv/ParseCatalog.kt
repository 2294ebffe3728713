/*
 * Builds shelves and live entries from catalog JSON, taking subtitles from the cached guide map.
 */
package com.obteto.androidtv

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun parseCatalog(
    result: JSONObject,
    cachedLiveGuides: Map<String, LiveGuide>
): Pair<List<Shelf>, List<Entry>> {
    // Missing categories or streams arrays become empty, and non-object elements are skipped.
    val cats = result.optJSONArray("categories") ?: JSONArray()
    // Three fixed shelves come first, then one per category object in response order.
    val shelves = listOf(
        Shelf("all", "Todos"),
        Shelf("viewed", "Vistos recientemente"),
        Shelf("favorites", "Favoritos")
    ) + (0 until cats.length()).mapNotNull { cats.optJSONObject(it) }.map {
        Shelf(it.optString("id"), it.optString("name"))
    }
    val streams = result.optJSONArray("streams") ?: JSONArray()
    val parsedEntries = (0 until streams.length()).mapNotNull { streams.optJSONObject(it) }.map { item ->
        val channelId = item.optString("id")
        // Channels absent from the cached guide, or with no current programme, get an empty
        // subtitle.
        val current = cachedLiveGuides[channelId]?.now
        Entry(
            id = channelId,
            name = item.optString("name", "Canal"),
            categoryId = item.optString("categoryId"),
            subtitle = current?.let { "${programmeTime(it.start)}–${programmeTime(it.end)} · ${it.title}" }.orEmpty(),
            poster = item.optString("logoUrl"),
            type = "live"
        )
    }
    return shelves to parsedEntries
}
