package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult

private class PlayerControlKeyDisposable(
    private val activity: MainActivity?,
    private val handler: (Any?) -> Any?,
) : DisposableEffectResult {
    override fun dispose() {
        // Clear only if still ours, so a newer screen's handler survives.
        if (activity?.playerControlKeyHandler === handler) activity.playerControlKeyHandler = null
    }
}
