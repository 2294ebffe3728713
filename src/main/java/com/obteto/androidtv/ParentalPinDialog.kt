/*
 * Shows a dialog that takes a PIN of at most four digits and passes it to onPin, then shows any
 * text onPin returns under the field. A block count is first read from secondsLeft. While it is
 * above 0, a countdown replaces the field, and a one-second effect reads secondsLeft again until
 * it reaches 0. Each submit also reads secondsLeft again, so a wrong PIN that starts a block shows
 * the countdown at once. The field takes focus one frame after it appears.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

/**
 * Asks for the four-digit parental PIN. onPin answers null when it takes the PIN, else the text to
 * show; while secondsLeft is above 0 no PIN can be entered and the seconds left count down.
 */
@Composable
fun ParentalPinDialog(title: String, secondsLeft: () -> Long, onPin: (String) -> String?, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var blockedSeconds by remember { mutableLongStateOf(secondsLeft()) }
    val field = remember { FocusRequester() }
    // The effect is keyed on blockedSeconds, so each read that changes the value starts it again.
    // For example, 3 becomes 2, then 1, then 0, and at 0 the effect does nothing more.
    LaunchedEffect(blockedSeconds) {
        if (blockedSeconds > 0) {
            delay(1_000)
            blockedSeconds = secondsLeft()
        }
    }
    fun submit() {
        // A null from onPin becomes an empty string, which hides the message line. The PIN is
        // cleared after every submit, whether onPin took it or not.
        message = onPin(pin).orEmpty()
        pin = ""
        blockedSeconds = secondsLeft()
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFF101D37)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TvText(title, fontSize = 20, fontWeight = FontWeight.Bold)
            if (blockedSeconds > 0) {
                TvText("Demasiados intentos. Espera $blockedSeconds s.", color = Color(0xFFFF9AA8), fontSize = 14)
            } else {
                // The text is cut to digits and then to four of them, so typing "12a345" leaves
                // "1234".
                TvInput(
                    pin,
                    { pin = it.filter(Char::isDigit).take(4) },
                    "PIN",
                    Modifier.fillMaxWidth().focusRequester(field),
                    onSubmit = ::submit,
                    secret = true,
                )
                if (message.isNotBlank()) TvText(message, color = Color(0xFFFF9AA8), fontSize = 14)
                // This effect sits inside the else branch, so it runs again each time the field
                // comes back after a block ends.
                LaunchedEffect(Unit) {
                    // One frame, so the requester is attached to the field.
                    withFrameNanos {}
                    field.requestFocus()
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // During a block the button is disabled and the field is hidden, so submit cannot
                // be reached until secondsLeft gives 0.
                ActionButton("Aceptar", ::submit, Modifier.weight(1f), enabled = blockedSeconds == 0L, primary = true)
                ActionButton("Cancelar", onDismiss, Modifier.weight(1f))
            }
        }
    }
}
