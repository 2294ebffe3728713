/*
 * Shares the watch library through composition and draws a small outlined status badge for content
 * that is in progress or watched.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Without a provider, this defaults to an empty library, so every lookup reads UNSEEN.
 */
val LocalWatchLibrary: ProvidableCompositionLocal<WatchLibrary> = compositionLocalOf { WatchLibrary() }

@Composable
fun WatchStatusBadge(state: WatchState, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Unseen content draws nothing at all, which matches its empty label.
    if (state == WatchState.UNSEEN) return
    // Green marks watched and cyan marks in progress; the border reuses the same color at 70%
    // alpha.
    val color = if (state == WatchState.WATCHED) Color(0xFFB8F330) else Color(0xFF54D4EF)
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier
            .background(Color(0xEB081126), shape)
            .border(1.dp, color.copy(alpha = 0.7f), shape)
            .padding(horizontal = if (compact) 6.dp else 9.dp, vertical = if (compact) 3.dp else 5.dp),
    ) {
        // Watched gets a check-mark prefix and in progress gets a play symbol, so the badge reads,
        // for example, "✓ Visto".
        TvText(
            (if (state == WatchState.WATCHED) "✓ " else "▶ ") + state.label,
            color = color,
            fontSize = if (compact) 9 else 12,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
