package com.obteto.androidtv

/** A live channel of the account that a recording can be scheduled on (id and name from the catalog). */
data class RecordingChannel(
    val id: String,
    val name: String,
)
