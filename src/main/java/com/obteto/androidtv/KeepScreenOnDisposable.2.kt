package com.obteto.androidtv

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val activity: MainActivity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Lets the screen sleep again; skipped when there's no activity or window.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
