package com.obteto.androidtv

import java.net.URLEncoder

/**
 * One page of a section's channels, movies or series whose names hold the query, as the parental
 * selection lists them; live TV comes whole on one page.
 */
internal suspend fun loadParentalItems(section: String, query: String, page: Int): ParentalPage {
    val reply = ObtetoApi.request(
        "/api/app/parental/items?section=$section&q=${URLEncoder.encode(query, "UTF-8")}&page=$page"
    )
    val items = reply.optJSONArray("items")
    return ParentalPage(
        (0 until (items?.length() ?: 0)).mapNotNull { items?.optJSONObject(it) }
            .map { ParentalItem(it.optString("id"), it.optString("name")) },
        reply.optInt("pageCount", 1),
    )
}
