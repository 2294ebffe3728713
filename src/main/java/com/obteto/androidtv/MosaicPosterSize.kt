/*
 * Shrinks movie and series poster height to 0.85 on television and 0.7 elsewhere, dividing the
 * aspect ratio to match.
 */
package com.obteto.androidtv

object MosaicPosterSize {
    fun heightScale(television: Boolean, kind: String): Float =
        if (kind == "movie" || kind == "series") if (television) .85f else .7f else 1f

    fun aspectRatio(original: Float, television: Boolean, kind: String): Float =
        original / heightScale(television, kind)
}
