package com.obteto.androidtv

/** A generic catalogue entry. */
internal data class Entry(
    val id: String,
    val name: String,
    val categoryId: String = "",
    val subtitle: String = "",
    val poster: String = "",
    val type: String = "",
    val parentId: String = "",
    val rating: String = "",
)
