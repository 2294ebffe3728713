/*
 * Applies a VodVideoSize mode and a zoom to a PlayerView: its resize mode, the content frame's
 * aspect ratio and the frame's scale.
 */
package com.obteto.androidtv

import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal fun applyVodVideoSize(view: PlayerView, mode: VodVideoSize, zoom: Float, size: VideoSize) {
    view.resizeMode = mode.viewMode
    val frame = view.findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame) ?: return
    val sourceRatio =
        if (size.width > 0 && size.height > 0) {
            // Width times pixel aspect over height, e.g. 1920 × 1.0 / 1080 ≈ 1.78; an unknown size
            // gives 0.
            size.width * size.pixelWidthHeightRatio / size.height
        } else {
            0f
        }
    frame.setAspectRatio(mode.aspectRatio ?: sourceRatio)
    // Zoom counts only in MANUAL mode and is clamped to 1–2; NaN or infinity gives 1.
    val scale = if (mode == VodVideoSize.MANUAL && zoom.isFinite()) zoom.coerceIn(1f, 2f) else 1f
    frame.scaleX = scale
    frame.scaleY = scale
    view.clipChildren = true
}
