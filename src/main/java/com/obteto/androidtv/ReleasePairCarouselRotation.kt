package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Moves the carousel on to the next pair of posters after a pause, unless it has focus.
internal suspend fun rotatePairCarousel(
    posters: List<PortalRelease>,
    readyToRotate: Boolean,
    focused: MutableState<Boolean>,
    index: MutableIntState,
) {
    // No rotation while focused, with one poster or fewer, or before ready.
    if (focused.value || posters.size <= 1 || !readyToRotate) return
    // Pause on the pair, then advance one pair.
    delay(PortalReleases.PAIR_INTERVAL_MS)
    index.intValue = PortalReleases.nextPairStart(index.intValue, posters.size)
}
