package com.obteto.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Stand-in until the player job joins (its InlinePlayer.kt replaces this file at the merge): the
// episode preview of SeriesDetailsItem shows nothing meanwhile.
@Composable
internal fun InlinePlayer(url: String, format: String, scale: String, modifier: Modifier, muted: Boolean, section: PlaybackSection) {
}
