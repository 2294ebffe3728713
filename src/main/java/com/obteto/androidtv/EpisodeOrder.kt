/*
 * Identifies an episode and its place by season and number.
 */
package com.obteto.androidtv

data class EpisodeOrder(
    val id: String,
    val season: Int,
    val number: Int
)
