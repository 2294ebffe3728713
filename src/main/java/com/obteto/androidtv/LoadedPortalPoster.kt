/*
 * Pairs a portal release with its decoded poster image for display.
 */
package com.obteto.androidtv

import androidx.compose.ui.graphics.ImageBitmap

internal data class LoadedPortalPoster(
    val release: PortalRelease,
    val image: ImageBitmap,
)
