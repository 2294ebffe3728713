/*
 * Lists the video sizing choices. Each one pairs a stored key with a Spanish label and
 * description, an AspectRatioFrameLayout resize mode and an optional fixed ratio.
 */
package com.obteto.androidtv

import androidx.media3.ui.AspectRatioFrameLayout

internal enum class VodVideoSize(
    val key: String,
    val label: String,
    val description: String,
    val viewMode: Int,
    val aspectRatio: Float? = null
) {
    FIT("", "Ajustar", "Muestra toda la imagen y mantiene su proporción.", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    ZOOM("zoom", "Rellenar", "Llena la pantalla recortando los bordes que sobran.", AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
    FILL("fill", "Estirar", "Ocupa toda la pantalla cambiando la proporción.", AspectRatioFrameLayout.RESIZE_MODE_FILL),
    /**
     * A fixed ratio shown with fit, about 1.778 for 16:9.
     */
    WIDE("16:9", "16:9", "Fija la imagen al formato panorámico de televisión.", AspectRatioFrameLayout.RESIZE_MODE_FIT, 16f / 9f),
    CLASSIC("4:3", "4:3", "Fija la imagen al formato clásico de televisión.", AspectRatioFrameLayout.RESIZE_MODE_FIT, 4f / 3f),
    CINEMA("21:9", "21:9 · Cine", "Fija la imagen a un formato más ancho y panorámico.", AspectRatioFrameLayout.RESIZE_MODE_FIT, 21f / 9f),
    /**
     * Uses plain fit mode with no fixed ratio.
     */
    MANUAL("manual", "Zoom manual", "Permite ampliar la imagen entre el 100 % y el 200 %.", AspectRatioFrameLayout.RESIZE_MODE_FIT);

    companion object {
        /**
         * Converts a stored key back to a choice. Null, or any value that matches no key, gives
         * FIT.
         */
        fun from(value: String?) = entries.firstOrNull { it.key == value } ?: FIT
    }
}
