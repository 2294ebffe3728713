/*
 * Draws an on-screen keyboard for a TV login form as a column of four character rows plus a row of
 * action buttons, all built from ActionButton. Key presses leave only as strings through onInsert.
 * The case and symbol toggles are local state that resets whenever field changes. Each time field
 * changes, focus moves to the first key of the second row so a D-pad user starts on the keyboard.
 * Deleting, closing, opening the device keyboard and advancing are handed to the caller's
 * callbacks.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TvLoginKeyboard(
    field: LoginField,
    onInsert: (String) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    onSystemKeyboard: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on field, so moving to another field starts again in lowercase letters.
    var upper by remember(field) { mutableStateOf(false) }
    var symbols by remember(field) { mutableStateOf(false) }
    // Not keyed, so one requester survives field changes and is reattached to the same key
    // position.
    val firstKeyFocus = remember { FocusRequester() }

    // Keyed on field, so the focus request runs again on each field change, not only on first
    // composition.
    LaunchedEffect(field) {
        // Wait one frame so the first key is laid out before it takes focus.
        withFrameNanos { }
        firstKeyFocus.requestFocus()
    }

    // Each string is one row and each character becomes one key, so rows may differ in key count.
    val rows = if (symbols) {
        listOf("!@#\$%&*()_", "-+=/:;?.,", "[]{}<>\\|", "'\"~^`áéíóúü")
    } else {
        listOf("1234567890", "qwertyuiop", "asdfghjklñ", "zxcvbnm.-_")
    }
    Column(
        modifier = modifier
            .background(Color(0xFF081429))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        for ((r, row) in rows.withIndex()) {
            // Each of the five rows takes weight 1f, so they share the column height equally after
            // the 4.dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                for ((c, ch) in row.withIndex()) {
                    // The shown label is also what gets inserted, so uppercase mode sends "Ñ" for
                    // "ñ" and "Á" for "á".
                    val label = if (upper) ch.toString().uppercase() else ch.toString()
                    ActionButton(
                        text = label,
                        onClick = { onInsert(label) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .then(if (r == 1 && c == 0) Modifier.focusRequester(firstKeyFocus) else Modifier),
                        fontSize = 16,
                        horizontalPadding = 0,
                        minWidth = 0,
                        minimumHeight = 0
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            val actions = listOf(
                (if (upper) "Minúsculas" else "Mayúsculas") to { upper = !upper },
                (if (symbols) "Letras" else "Símbolos") to { symbols = !symbols },
                "Espacio" to { onInsert(" ") },
                "Borrar" to onDelete,
                "Teclado del dispositivo" to onSystemKeyboard,
                "Cerrar" to onClose,
                (if (field == LoginField.Username) "Siguiente" else "Entrar") to onNext
            )
            for ((label, action) in actions) {
                ActionButton(
                    text = label,
                    onClick = action,
                    modifier = Modifier
                        .weight(if (label == "Teclado del dispositivo") 1.75f else 1f)
                        .fillMaxHeight(),
                    fontSize = 12,
                    horizontalPadding = 2,
                    minWidth = 0,
                    minimumHeight = 0
                )
            }
        }
    }
}
