/*
 * Compose disposal hook that unregisters a shared preferences change listener, so the listener
 * stops firing after the effect leaves composition.
 */
package com.obteto.androidtv

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class PreferenceListenerDispose(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
