/*
 * Removes the given listener from the player when the Compose effect is disposed.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

internal class RemoveListenerOnDispose(
    private val player: Player,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() = player.removeListener(listener)
}
