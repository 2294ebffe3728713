/*
 * Animates scroll by step, capped at maxValue: from 90 with step 40 and max 100, it stops at 100.
 */
package com.obteto.androidtv

import androidx.compose.foundation.ScrollState

internal suspend fun scrollSynopsis(
    scroll: ScrollState,
    step: Int
) {
    val target = (scroll.value + step).coerceAtMost(scroll.maxValue)
    scroll.animateScrollTo(target)
}
