package com.obteto.androidtv

/** A generic catalogue entry. */
internal data class Entry(
    val id: String,
    val name: String,
    val categoryId: String = "",
    val detail: String = "",
    val imageUrl: String = "",
    val kind: String = "",
    val parentId: String = "",
    val rating: String = "",
)
