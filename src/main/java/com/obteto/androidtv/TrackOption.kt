/*
 * Pairs a display label with a Media3 track group, an index and a type.
 */
package com.obteto.androidtv

import androidx.media3.common.Tracks

internal data class TrackOption(
    val label: String,
    val group: Tracks.Group,
    val index: Int,
    val type: Int,
)
