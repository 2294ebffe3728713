/*
 * Reports surface readiness: with vlc, attached views and a valid view surface; otherwise a valid
 * current surface.
 */
package com.obteto.androidtv

object AlternateOutputDiagnostics {
    fun surfaceReady(
        vlc: Boolean,
        currentSurfaceValid: Boolean,
        viewsAttached: Boolean,
        viewSurfaceValid: Boolean
    ): Boolean = if (vlc) {
        viewsAttached && viewSurfaceValid
    } else {
        currentSurfaceValid
    }
}
