/*
 * Fetches the catalog's streams list and replaces the live entry state with live-type entries. A
 * missing name becomes Canal.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState

internal suspend fun loadLiveEntries(allLiveEntries: MutableState<List<Entry>>) {
    allLiveEntries.value = ObtetoApi.list("/api/app/catalog", "streams").map {
        Entry(
            id = it.optString("id"),
            name = it.optString("name", "Canal"),
            categoryId = it.optString("categoryId"),
            type = "live"
        )
    }
}
