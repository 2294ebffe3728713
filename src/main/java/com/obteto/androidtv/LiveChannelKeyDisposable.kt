/*
 * On effect disposal, clears the activity's live-channel key handler, doing nothing when the
 * activity is null.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult

internal class LiveChannelKeyDisposable(private val activity: MainActivity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.liveChannelKeyHandler = null
    }
}
