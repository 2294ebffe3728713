/*
 * Gives custom D-pad focus handling to the VOD player, linking a header outside the player, the
 * time bar and a row of control buttons. The caller says whether the header has focus and supplies
 * a lambda to focus it. A true result means the key was consumed; false leaves the default
 * handling in place.
 */
package com.obteto.androidtv

import android.view.KeyEvent
import android.view.View
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R

internal fun PlayerView.moveTvVodFocus(
    keyCode: Int,
    headerHasFocus: Boolean,
    focusHeader: () -> Boolean,
): Boolean {
    // UP, DOWN, LEFT and RIGHT are consecutive key codes, so only the four directions pass this
    // check.
    if (keyCode !in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) return false

    val current = findFocus()
    val timeBar = findViewById<View>(R.id.exo_progress)
    val playPause = findViewById<View>(R.id.exo_play_pause)
    val inTimeBar = current != null && current === timeBar

    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        if (!headerHasFocus && !inTimeBar) return false
        showController()
        return (headerHasFocus && timeBar.focusTimeBar()) || playPause?.requestFocus() == true
    }

    if (inTimeBar && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        showController()
        return focusHeader()
    }

    if (headerHasFocus || current == null || inTimeBar) return false
    val visibleControls = listOfNotNull(
        playPause,
        findViewWithTag<View>("obteto-restart"),
        findViewWithTag<View>("obteto-next-episode"),
        findViewById<View>(R.id.exo_settings),
    ).filter { it.isShown && it.isEnabled && it.isFocusable }
    val index = visibleControls.indexOf(current).takeIf { it >= 0 } ?: return false
    showController()
    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return timeBar.focusTimeBar() || focusHeader()
    // Left and right step through the shown, enabled and focusable controls in fixed order. At
    // either end the key is still consumed, which keeps focus inside the row.
    val neighbor = visibleControls.getOrNull(
        index + if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1,
    )
    return neighbor?.requestFocus() ?: true
}

private fun View?.focusTimeBar(): Boolean {
    if (this == null || !isShown || !isEnabled) return false
    isFocusableInTouchMode = true
    return requestFocus()
}
