/*
 * Clears the keep-screen-on window flag on dispose, and does nothing if the activity or its window
 * is null.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(
    private val activity: MainActivity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }
}
