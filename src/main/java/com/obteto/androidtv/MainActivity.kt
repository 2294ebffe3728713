/*
 * Hosts the Compose UI, reshaping it for TVs and feeding it system events. `onCreate` detects TV
 * devices and forces landscape. On TVs it also registers a screen-off receiver that closes the
 * task, and `onDestroy` unregisters it. Picture-in-picture is gated by an eligibility flag that
 * the UI sets through `configurePlaybackPip`, and the resulting mode is exposed as Compose state.
 * Resume, stop and key events are forwarded to nullable handlers that other code assigns. When a
 * handler is unset, the event goes to default handling.
 */
package com.obteto.androidtv

import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.tv.material3.MaterialTheme

/**
 * Kept open so a subclass can exist; `onCreate` checks for `MobileMainActivity` when choosing the
 * layout.
 */
open class MainActivity : ComponentActivity() {
    var appResumeHandler: (() -> Unit)? = null
    var appStopHandler: (() -> Unit)? = null
    /**
     * Gets every key event first, both down and up, and returns true to consume it.
     */
    var playerControlKeyHandler: ((KeyEvent) -> Boolean)? = null
    /**
     * Receives 1 for up or next and -1 for down or previous, and returns true when it switched
     * channel.
     */
    var liveChannelKeyHandler: ((Int) -> Boolean)? = null
    /**
     * Holds the last value passed to `configurePlaybackPip`. It gates manual picture-in-picture
     * entry even on devices without support.
     */
    private var playbackPipEligible = false
    /**
     * Ensures `onDestroy` unregisters only a receiver that was actually registered.
     */
    private var observingTvStandby = false
    /**
     * Compose state, so the UI recomposes when the window enters or leaves picture-in-picture.
     */
    var playbackPipMode by mutableStateOf(false)
        private set

    fun supportsPlaybackPip() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    fun configurePlaybackPip(eligible: Boolean) {
        playbackPipEligible = eligible
        // The flag is stored before this check, so it is kept even when the params call is
        // skipped.
        if (!supportsPlaybackPip()) return
        // Any exception from the platform call is swallowed, leaving the previous params in place.
        runCatching {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setAutoEnterEnabled(eligible) }
                .build()
            setPictureInPictureParams(params)
        }
    }

    fun minimizePlayback(): Boolean {
        if (!supportsPlaybackPip() || !playbackPipEligible) return false
        // Returns false when unsupported, ineligible, or if entering throws.
        return runCatching {
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        }.getOrDefault(false)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Auto-enter exists only from Android S, so older versions enter manually when the user
        // leaves the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && playbackPipEligible) minimizePlayback()
    }

    @Suppress("DEPRECATION")
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        playbackPipMode = isInPictureInPictureMode
    }

    // Closes the app when a TV goes to standby.
    private val tvStandbyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Skips the call if the activity is already finishing or destroyed.
            if (intent.action == Intent.ACTION_SCREEN_OFF && !isFinishing && !isDestroyed) {
                finishAndRemoveTask()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val television = isTelevisionDevice(this)
        // The layout choice depends on both the concrete subclass and the device type.
        val forceMobile = DeviceModePolicy.useMobileLayout(this is MobileMainActivity, television)
        if (television) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ContextCompat.registerReceiver(
                this,
                tvStandbyReceiver,
                IntentFilter(Intent.ACTION_SCREEN_OFF),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            observingTvStandby = true
        }
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        setContent {
            val baseDensity = LocalDensity.current
            val baseConfiguration = LocalConfiguration.current
            // Large screens shrink all dp sizes by 10%. For example, a smallest width of 720dp at
            // density 2.0 gives 1.8, while a 411dp phone keeps 2.0. Font scale is left unchanged.
            val smallScreen = baseConfiguration.smallestScreenWidthDp < 600
            val densityScale = if (smallScreen) 1f else .9f
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = baseDensity.density * densityScale,
                    fontScale = baseDensity.fontScale,
                ),
            ) {
                MaterialTheme {
                    EpgClock {
                        ObtetoApp(forceMobile, television)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        appResumeHandler?.invoke()
    }

    override fun onStop() {
        // Runs the handler before the superclass stops the activity.
        appStopHandler?.invoke()
        super.onStop()
    }

    override fun onDestroy() {
        if (observingTvStandby) unregisterReceiver(tvStandbyReceiver)
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (playerControlKeyHandler?.invoke(event) == true) return true
        if (event.action == KeyEvent.ACTION_DOWN) {
            val direction = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_CHANNEL_UP -> 1
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> -1
                else -> 0
            }
            // A channel key is consumed only when the handler exists and returns true. Otherwise
            // it falls through to normal dispatch, for example for focus movement.
            if (direction != 0 && liveChannelKeyHandler?.invoke(direction) == true) return true
        }
        return super.dispatchKeyEvent(event)
    }
}
