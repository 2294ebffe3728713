/*
 * Shows the parental switch and sends every change through a PIN dialog chosen by the asking
 * state. Switching on asks for a new four-digit PIN, then saves its hash together with the on
 * flag. Switching off and opening the selection both check the saved PIN through checkParentalPin,
 * whose attempt limiter also feeds the dialog's countdown. A right PIN for "choose" opens
 * ParentalSelectionDialog, which stays open until a save is written or it is dismissed.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * Ajustes' parental control: it is switched on with a new PIN; switching it off and choosing what
 * asks for the PIN (ParentalSelectionDialog) take the PIN.
 */
@Composable
internal fun ParentalSettings(navLeft: Modifier) {
    val appContext = LocalContext.current.applicationContext
    val preferences = remember { appContext.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE) }
    // The switch reads as on only when the flag is set and a PIN hash is saved, so a flag without
    // a PIN shows as off.
    var enabled by remember { mutableStateOf(parentalControlOn(preferences) && hasParentalPin(preferences)) }
    // The PIN asked for: "new" (switching on), "off" or "choose"; "" when none.
    var asking by remember { mutableStateOf("") }
    var choosing by remember { mutableStateOf(false) }

    SettingRow(
        "Control parental",
        "Pide un PIN para abrir los contenidos elegidos",
        enabled,
        { asking = if (it) "new" else "off" },
        navLeft,
    )
    if (enabled) ActionButton("Elegir qué pide el PIN", { asking = "choose" }, navLeft)
    when (asking) {
        "new" -> ParentalPinDialog("Elige un PIN de 4 cifras", { 0L }, { pin ->
            if (pin.length != 4) return@ParentalPinDialog "El PIN debe tener 4 cifras."
            // The hash and the flag go in one edit, so protection is never switched on without the
            // PIN that goes with it.
            preferences.edit().putString("parental_pin_hash", parentalPinHash(pin)).putBoolean("protect_vod_with_pin", true).apply()
            enabled = true
            asking = ""
            null
        }) { asking = "" }
        "off", "choose" -> ParentalPinDialog("Introduce el PIN", { pinAttemptLimiter(preferences).remainingSeconds() }, { pin ->
            if (!checkParentalPin(preferences, pin)) return@ParentalPinDialog "PIN incorrecto."
            // asking still holds "off" or "choose" here, because it is cleared only after this
            // branch has run.
            if (asking == "off") {
                preferences.edit().putBoolean("protect_vod_with_pin", false).apply()
                enabled = false
            } else {
                choosing = true
            }
            asking = ""
            null
        }) { asking = "" }
    }
    if (choosing) {
        // The selection dialog closes itself only when commit reports the write succeeded; on
        // failure it stays open with the draft still in it.
        ParentalSelectionDialog(
            initial = readParentalSelection(preferences),
            loadItems = { section, query, page -> ParentalLoader(section, query, page) },
            onSave = { selection -> writeParentalSelection(preferences, selection).also { if (it) choosing = false } },
            onDismiss = { choosing = false },
        )
    }
}
