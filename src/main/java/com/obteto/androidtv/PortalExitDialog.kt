/*
 * Intercepts Back presses and asks whether to leave only after two presses within two seconds,
 * then shows a dialog offering to keep watching or close the app. Two remembered states drive it:
 * lastTapMs holds the pending first press, or -1 when none is pending, and showConfirm selects
 * between waiting and showing the dialog. While the dialog is open the BackHandler is disabled, so
 * Back reaches the Dialog's dismiss request and closes it instead. Only the close button calls
 * onExit.
 */
package com.obteto.androidtv

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

private const val EXIT_CONFIRMATION_INTERVAL_MS = 2_000L

@Composable
fun PortalExitDialog(onExit: () -> Unit) {
    var lastTapMs by remember { mutableLongStateOf(-1L) }
    var showConfirm by remember { mutableStateOf(false) }

    // La primera pulsación de Back queda en espera; una segunda dentro del
    // intervalo de confirmación muestra el diálogo de salida.
    BackHandler(enabled = !showConfirm) {
        val now = SystemClock.elapsedRealtime()
        // The window is inclusive: presses at 10,000 and 11,500 ms open the dialog, while presses
        // at 10,000 and 12,500 ms make the second press the new pending one.
        if (lastTapMs >= 0L && now - lastTapMs <= EXIT_CONFIRMATION_INTERVAL_MS) {
            // Clearing the pending press means that after the dialog closes, the next Back press
            // starts a new two-press sequence.
            lastTapMs = -1L
            showConfirm = true
        } else {
            lastTapMs = now
        }
    }

    // Nothing below is composed while waiting, so the focus requester is created fresh each time
    // the dialog appears.
    if (!showConfirm) return

    // Shared by outside dismissal, Back inside the dialog and the stay button, and it leaves the
    // pending press cleared.
    val reject = { showConfirm = false }
    val confirmationFocus = remember { FocusRequester() }

    Dialog(onDismissRequest = reject) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF081126))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ActionButton(
                text = "Seguir viendo",
                onClick = reject,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(confirmationFocus)
            )
            ActionButton(
                text = "Cerrar app",
                onClick = { showConfirm = false; onExit() },
                modifier = Modifier.fillMaxWidth()
            )
            // Runs once each time the dialog content enters composition; waiting one frame lets
            // the requester attach to the first button before focus is requested.
            LaunchedEffect(Unit) {
                withFrameNanos {}
                confirmationFocus.requestFocus()
            }
        }
    }
}
