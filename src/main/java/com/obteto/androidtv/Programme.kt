/*
 * Holds one programme's title, description, start and end as plain strings.
 */
package com.obteto.androidtv

internal data class Programme(
    val title: String,
    val description: String,
    val start: String,
    val end: String,
)
