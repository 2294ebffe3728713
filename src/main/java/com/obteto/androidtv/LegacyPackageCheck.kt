/*
 * Sets legacyInstalled to whether the package manager can find the given package.
 */
package com.obteto.androidtv

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState

internal fun checkLegacyPackage(
    context: Context,
    legacyPackage: String,
    legacyInstalled: MutableState<Boolean>
) {
    // getPackageInfo throws NameNotFoundException for an absent package, so reaching true means it
    // exists.
    val installed = try {
        context.packageManager.getPackageInfo(legacyPackage, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
    legacyInstalled.value = installed
}
