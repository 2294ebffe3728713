package com.obteto.androidtv

/** A category of a catalog: one of the fixed shelves or a server category. */
data class Shelf(
    val id: String,
    val name: String,
)
