package com.obteto.androidtv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Compose state, so composables reading these values recompose when they change.
 */
class TvLiveVideoPlacement(
    initialMode: VodVideoSize,
    initialZoom: Float,
) {
    var previewBounds by mutableStateOf<Rect?>(null)
        private set

    var fullscreenMode by mutableStateOf(initialMode)
    var fullscreenZoom by mutableFloatStateOf(initialZoom)
    var surfaceGeneration by mutableIntStateOf(0)

    /**
     * Bounds under 1 px in either dimension, such as 0×0 during layout, keep the last valid
     * preview.
     */
    fun reportPreview(bounds: Rect) {
        if (bounds.width >= 1f && bounds.height >= 1f) {
            previewBounds = bounds
        }
    }

    fun clearPreview() {
        previewBounds = null
    }
}
