/*
 * Holds a catalog screen's kind, title, categories, selection, entries, sort, paging and position
 * as one value.
 */
package com.obteto.androidtv

internal data class VodCatalogReturn(
    val kind: String, val title: String, val categories: List<Shelf>,
    val category: String, val entries: List<Entry>, val sort: String,
    val page: Int, val pageCount: Int, val total: Int, val position: CatalogReturnPosition
)
