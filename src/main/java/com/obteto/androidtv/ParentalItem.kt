package com.obteto.androidtv

/** A channel, movie or series the parental selection lists, by its portal id. */
data class ParentalItem(val id: String, val name: String)
