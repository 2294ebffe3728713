/*
 * Draws a focusable full-width row with a title, an optional subtitle and an on/off pill, and
 * switches a Boolean through Compose's toggleable. The row keeps only its own focus flag, which
 * swaps the fill and border. checked and onChange stay with the caller, so the pill changes only
 * once the caller passes the new value back.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A setting that is on or off: OK or a tap switches it and hands the new value to onChange. */
@Composable
fun SettingRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local to this row: it starts false and is lost if the row leaves composition.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // clip comes before background so the fill follows the rounded corners. onFocusChanged sits
    // before toggleable so it sees the focus of the target that toggleable adds. padding comes
    // last, so the clickable area spans the whole row.
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused) Color(0xFF19344A) else Panel)
            .border(if (focused) 2.dp else 1.dp, if (focused) FocusGreen else Line, shape)
            .onFocusChanged { focused = it.isFocused }
            .toggleable(checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the width left over, which keeps the pill at the right
        // edge.
        Column(Modifier.weight(1f)) {
            TvText(title, fontSize = 16, fontWeight = FontWeight.SemiBold)
            // A blank subtitle is left out, so the row holds only the title.
            if (subtitle.isNotBlank()) TvText(subtitle, color = Muted, fontSize = 12)
        }
        TvText(
            if (checked) "Activado" else "Desactivado",
            Modifier.background(if (checked) Color(0xFF1F5FAF) else Line, RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            fontSize = 13,
        )
    }
}
