/*
 * On disposal, clears the keep-screen-on window flag only while the screen state is home. On other
 * screens, or with no activity, the flag stays unchanged.
 */
package com.obteto.androidtv

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ScreenKeepOnDispose(
    private val activity: MainActivity?,
    private val screen: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        if (screen.value == "home") {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
