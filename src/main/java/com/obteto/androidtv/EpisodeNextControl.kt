/*
 * Rearranges and restyles the Media3 player controls for D-pad use. Play/pause moves into the
 * time-bar row, restart and next-episode buttons join the basic controls row, and the settings
 * button is wrapped with a text label. configureEpisodeNextControl can run repeatedly: it finds
 * its own views by tag, creates them only when missing, and refreshes visibility, enabled state,
 * clicks and focus links on each call. Styled controls share playerControlBackground, whose
 * focused and pressed stroke is thicker and brighter than the normal one.
 */
package com.obteto.androidtv

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R as Media3R

/**
 * Returns without changes if the center controls, time row or play/pause button is missing;
 * otherwise moves play/pause to the front of the time row and hides the emptied center area.
 */
fun placeVodControlsInBottomBar(view: PlayerView) {
    val centerControls = view.findViewById<ViewGroup>(Media3R.id.exo_center_controls)
    val timeBar = view.findViewById<LinearLayout>(Media3R.id.exo_time)
    val playPause = view.findViewById<ImageButton>(Media3R.id.exo_play_pause)

    if (centerControls == null || timeBar == null || playPause == null) {
        return
    }

    (playPause.parent as? ViewGroup)?.removeView(playPause)
    // 48 dp in pixels, e.g. density 2.0 gives a 96 px square.
    val buttonSize = (view.resources.displayMetrics.density * 48).toInt()
    timeBar.addView(
        playPause,
        0,
        LinearLayout.LayoutParams(buttonSize, buttonSize)
    )
    playPause.visibility = View.VISIBLE
    playPause.isFocusable = true
    playPause.isFocusableInTouchMode = true
    // Right and up go to the progress bar, whose left and down links come back here, so the D-pad
    // toggles between the two.
    playPause.nextFocusRightId = Media3R.id.exo_progress
    playPause.nextFocusUpId = Media3R.id.exo_progress

    timeBar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    view.findViewById<View>(Media3R.id.exo_progress)?.apply {
        nextFocusLeftId = Media3R.id.exo_play_pause
        nextFocusDownId = Media3R.id.exo_play_pause
    }

    // Play/pause has already been detached, so only the remaining center children are dropped.
    centerControls.removeAllViews()
    centerControls.visibility = View.GONE
}

/**
 * A StateListDrawable uses the first matching entry, so focused and pressed come before the empty
 * catch-all state.
 */
fun playerControlBackground(density: Float): StateListDrawable = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused), playerControlShape(density, selected = true))
    addState(intArrayOf(android.R.attr.state_pressed), playerControlShape(density, selected = true))
    addState(intArrayOf(), playerControlShape(density, selected = false))
}

private fun playerControlShape(density: Float, selected: Boolean) =
    GradientDrawable().apply {
        setColor(Color.argb(225, 8, 17, 38))
        cornerRadius = 12f * density
        // Stroke is 2 dp when selected and 1 dp otherwise, never below 1 px; at density 0.75 the 1
        // dp case truncates to 0 and is raised to 1.
        setStroke(
            (if (selected) 2f else 1f).times(density).toInt().coerceAtLeast(1),
            if (selected) Color.rgb(184, 243, 48) else Color.rgb(79, 119, 144)
        )
    }

fun configureEpisodeNextControl(
    view: PlayerView,
    available: Boolean,
    enabled: Boolean,
    onSettings: (() -> Unit)? = null,
    onRestart: (() -> Unit)? = null,
    onNext: () -> Unit
) {
    val basicControls = view.findViewById<LinearLayout>(Media3R.id.exo_basic_controls) ?: return
    // Looking up by tag lets repeated calls reuse the button instead of adding a second one.
    var button = basicControls.findViewWithTag<Button>("obteto-next-episode")
    // No button is created while the episode is unavailable; one made by an earlier call is only
    // hidden below.
    if (button == null && available) {
        button = Button(view.context).apply {
            id = View.generateViewId()
            tag = "obteto-next-episode"
            text = context.getString(R.string.player_next_episode)
            contentDescription = text
            isAllCaps = false
            textSize = 12f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            minWidth = 0
            minimumWidth = 0
            isFocusable = true
            isFocusableInTouchMode = true
            val density = view.resources.displayMetrics.density
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (42 * density).toInt()
            ).apply {
                marginEnd = (8 * density).toInt()
            }
            // Inserted at index 0; restart is also inserted at 0 afterwards, so when both are made
            // in one call restart sits before this button.
            basicControls.addView(this, 0)
        }
    }
    button?.apply {
        this.visibility = if (available) View.VISIBLE else View.GONE
        // Usable only when both flags hold; a disabled button stays visible at 40% opacity.
        isEnabled = enabled && available
        alpha = if (isEnabled) 1f else 0.4f
        // Enabled state is checked again at click time, and each call replaces the previous
        // listener.
        setOnClickListener { if (isEnabled) onNext() }
        // The left link is overwritten further down once the restart button is known.
        nextFocusLeftId = Media3R.id.exo_play_pause
        nextFocusUpId = Media3R.id.exo_progress
        nextFocusRightId = Media3R.id.exo_settings
    }

    val playPause = view.findViewById<View>(Media3R.id.exo_play_pause)
    val settings = view.findViewById<View>(Media3R.id.exo_settings)
    val density = view.resources.displayMetrics.density
    var restart = basicControls.findViewWithTag<Button>("obteto-restart")
    // Created only when a restart callback is given; a later call without one hides it.
    if (restart == null && onRestart != null) {
        restart = Button(view.context).apply {
            id = View.generateViewId()
            tag = "obteto-restart"
            text = context.getString(R.string.player_restart)
            contentDescription = text
            isAllCaps = false
            textSize = 12f
            setTextColor(Color.WHITE)
            minWidth = 0
            minimumWidth = 0
            maxLines = 1
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding((10 * density).toInt(), 0, (10 * density).toInt(), 0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (42 * density).toInt()
            ).apply { marginEnd = (8 * density).toInt() }
            basicControls.addView(this, 0)
        }
    }
    restart?.apply {
        this.visibility = if (onRestart != null) View.VISIBLE else View.GONE
        background = playerControlBackground(density)
        setOnClickListener { onRestart?.invoke() }
        nextFocusLeftId = Media3R.id.exo_play_pause
        nextFocusUpId = Media3R.id.exo_progress
        // Right skips to the next-episode button only when it is usable, otherwise to settings.
        nextFocusRightId = if (available && enabled && button != null) button.id else Media3R.id.exo_settings
    }
    // Wrap the settings button together with a text label in one group sharing a single background.
    if (settings != null && settings.parent === basicControls) {
        // The group takes the settings button's old index so row order is kept. On later calls
        // settings already sits inside the group, so this block is skipped and no second group is
        // made.
        val settingsIndex = basicControls.indexOfChild(settings)
        basicControls.removeView(settings)
        val settingsGroup = LinearLayout(view.context).apply {
            tag = "obteto-settings-group"
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = false
            // The group shows its children's focused and pressed states, so the shared background
            // lights up when the settings button inside has focus.
            setAddStatesFromChildren(true)
            background = playerControlBackground(density)
            setPadding(0, 0, (10 * density).toInt(), 0)
        }
        settingsGroup.addView(
            settings,
            LinearLayout.LayoutParams((44 * density).toInt(), (44 * density).toInt())
        )
        settingsGroup.addView(
            TextView(view.context).apply {
                text = context.getString(R.string.player_settings)
                textSize = 12f
                setTextColor(Color.WHITE)
                isFocusable = false
                // Tapping the label forwards the click to the settings button.
                setOnClickListener { settings.performClick() }
            }
        )
        basicControls.addView(
            settingsGroup,
            settingsIndex,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (44 * density).toInt()
            )
        )
    }
    settings?.apply {
        tag = "obteto-settings"
        contentDescription = "Ajustes"
        setOnClickListener { onSettings?.invoke() }
    }
    view.findViewById<View>(Media3R.id.exo_subtitle)?.visibility = View.GONE

    // Focus order left to right is play/pause, restart if given, next episode if usable, then
    // settings; e.g. with all present, play/pause right goes to restart, next left goes to
    // restart, and settings left goes to next.
    val focusAfterPause = if (onRestart != null) restart?.id else null
    playPause?.nextFocusRightId = focusAfterPause
        ?: if (available && enabled && button != null) button.id else Media3R.id.exo_settings
    button?.nextFocusLeftId = focusAfterPause ?: Media3R.id.exo_play_pause
    settings?.apply {
        isFocusable = true
        isFocusableInTouchMode = true
        nextFocusLeftId = when {
            available && enabled && button != null -> button.id
            focusAfterPause != null -> focusAfterPause
            else -> Media3R.id.exo_play_pause
        }
        nextFocusUpId = Media3R.id.exo_progress
    }
    listOf(Media3R.id.exo_play_pause, Media3R.id.exo_settings, Media3R.id.exo_subtitle)
        .forEach { id ->
            view.findViewById<ImageButton>(id)?.apply {
                // Settings gets no background of its own because its group already draws one.
                background = if (id == Media3R.id.exo_settings) null else playerControlBackground(density)
                imageTintList = ColorStateList.valueOf(Color.WHITE)
            }
        }
    button?.background = playerControlBackground(density)

    view.findViewById<DefaultTimeBar>(Media3R.id.exo_progress)?.apply {
        // Each D-pad step on the progress bar seeks 5 seconds.
        setKeyTimeIncrement(5_000L)
        setPlayedColor(Color.rgb(36, 197, 231))
        setScrubberColor(Color.rgb(184, 243, 48))
        setBufferedColor(Color.rgb(79, 103, 132))
        setUnplayedColor(Color.rgb(41, 59, 84))
        nextFocusDownId = Media3R.id.exo_play_pause
    }
}
