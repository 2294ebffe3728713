/*
 * Click action for a video size option: it reports the mode, then opens the manual page for MANUAL
 * or dismisses the dialog for any other mode.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableState

internal class VideoSizeSelectAction(
    private val onSelect: (VodVideoSize) -> Unit,
    private val mode: VodVideoSize,
    private val onDismiss: () -> Unit,
    private val manualPage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSelect(mode)
        if (mode == VodVideoSize.MANUAL) {
            manualPage.value = true
        } else {
            onDismiss()
        }
    }
}
