package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The category column of a movie or series catalog: the server's "recent" first, then "Todos",
 * the local collections and the server's categories.
 */
internal fun readShelves(result: JSONObject): List<Shelf> {
    val cats = result.optJSONArray("categories") ?: JSONArray()
    val server = (0 until cats.length()).mapNotNull { cats.optJSONObject(it) }.map {
        Shelf(it.optString("id"), it.optString("name"))
    }
    return server.filter { it.id == "recent" } +
        listOf(Shelf("all", "Todos"), Shelf("viewed", "Vistos recientemente"), Shelf("favorites", "Favoritos")) +
        server.filter { it.id !in setOf("recent", "all", "viewed", "favorites") }
}

/** The titles of one page of /api/app/vod. */
internal fun vodEntries(result: JSONObject): List<Entry> {
    val items = result.optJSONArray("items") ?: JSONArray()
    return (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map {
        Entry(
            id = it.optString("id"),
            name = it.optString("name"),
            categoryId = it.optString("categoryId"),
            subtitle = it.optInt("year").takeIf { year -> year > 0 }?.toString().orEmpty(),
            poster = it.optString("posterUrl"),
            type = it.optString("kind"),
            rating = it.optString("rating"),
        )
    }
}

/**
 * Shows the first page of a movie or series category. A catalog opened afresh has no category
 * yet: it takes the one initialCategoryId picks from the shelves, and the sort saved for it.
 */
internal fun showFirstPage(
    kind: String,
    activeCategoryId: Ref.ObjectRef<String>,
    activeSort: Ref.ObjectRef<String>,
    localCollection: Boolean,
    categories: MutableState<List<Shelf>>,
    vodCategoriesKind: MutableState<String>,
    selectedCategory: MutableState<String>,
    vodSort: MutableState<String>,
    vodPageCount: MutableIntState,
    vodTotal: MutableIntState,
    recentEntries: MutableState<List<Entry>>,
    favoriteEntries: MutableState<List<Entry>>,
    entries: MutableState<List<Entry>>,
    result: JSONObject,
    shelves: List<Shelf>,
) {
    if (activeCategoryId.element.isNullOrBlank()) {
        activeCategoryId.element = initialCategoryId(kind, shelves.map { it.id to it.name })
    }
    val category = activeCategoryId.element
    categories.value = shelves
    vodCategoriesKind.value = kind
    selectedCategory.value = category
    vodSort.value = activeSort.element.orEmpty().ifBlank { result.optString("sort") }
    // Local collections list this account's titles of the catalog's kind.
    val titles = if (localCollection) {
        (if (category == "favorites") favoriteEntries else recentEntries).value
            .filter { ContentKind.canonical(it.type) == ContentKind.canonical(kind) }
    } else {
        vodEntries(result)
    }
    entries.value = RecentAddedLimit.items(kind, category, titles)
    vodPageCount.intValue = if (localCollection) 1 else result.optInt("pageCount", 1)
    vodTotal.intValue = if (localCollection) titles.size else result.optInt("total", titles.size)
}
