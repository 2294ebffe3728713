package com.obteto.androidtv

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Entries saved under a preference key as a JSON array; an absent or broken value is empty. */
internal fun readEntries(preferences: SharedPreferences, key: String): List<Entry> {
    val array = runCatching { JSONArray(preferences.getString(key, null) ?: return emptyList()) }
        .getOrElse { return emptyList() }
    return (0 until array.length()).mapNotNull(array::optJSONObject).map {
        Entry(
            id = it.optString("id"),
            name = it.optString("name"),
            categoryId = it.optString("categoryId"),
            subtitle = it.optString("subtitle"),
            poster = it.optString("poster"),
            type = it.optString("type"),
            parentId = it.optString("parentId"),
            rating = it.optString("rating"),
        )
    }
}

internal fun writeEntries(preferences: SharedPreferences, key: String, entries: List<Entry>) {
    val array = JSONArray()
    entries.forEach {
        array.put(
            JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("categoryId", it.categoryId)
                .put("subtitle", it.subtitle)
                .put("poster", it.poster)
                .put("type", it.type)
                .put("parentId", it.parentId)
                .put("rating", it.rating),
        )
    }
    preferences.edit().putString(key, array.toString()).apply()
}
