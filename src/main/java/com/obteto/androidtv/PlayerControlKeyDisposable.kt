/*
 * Disposal cleanup that unregisters the player-control key handler, but only while the activity
 * still holds this exact handler instance.
 */
package com.obteto.androidtv

import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffectResult

internal class PlayerControlKeyDisposable(
    private val activity: MainActivity?,
    private val handler: (KeyEvent) -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        if (activity?.playerControlKeyHandler === handler) activity.playerControlKeyHandler = null
    }
}
