/*
 * Collects television signals from UiModeManager, the resource configuration and package manager
 * features. It passes them to DeviceModePolicy.isTelevision, which reports a television for any TV
 * signal, or for D-pad navigation without a touchscreen.
 */
package com.obteto.androidtv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** True when the UI mode, TV system features or D-pad-only navigation indicate a television. */
fun isTelevisionDevice(context: Context): Boolean {
    val configuration = context.resources.configuration
    return DeviceModePolicy.isTelevision(
        (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION,
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION),
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
        configuration.navigation == Configuration.NAVIGATION_DPAD
    )
}
