/*
 * Draws a rounded, clickable box with centred text whose fill, border and text colour follow
 * focus, the primary flag and the enabled flag. Focus is kept in remembered local state that
 * onFocusChanged updates, and that state picks the fill, border and text colour on the next
 * recomposition.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A focusable button: green when focused, blue when primary, dimmed when disabled. */
@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    fontSize: Int = 15,
    horizontalPadding: Int = 16,
    verticalPadding: Int = 8,
    minWidth: Int = 64,
    minimumHeight: Int = 40,
    maxLines: Int = 1,
) {
    // Starts false and only onFocusChanged below changes it, so the first frame draws the
    // unfocused look.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Focus wins over primary, so a focused primary button turns green, not blue; disabling only
    // lowers the chosen fill's alpha, so a disabled primary stays blue at 45% opacity.
    val fill = when {
        focused -> FocusGreen
        primary -> Color(0xFF1F5FAF)
        else -> Panel
    }
    // defaultMinSize comes first so the 64×40 dp minimum covers the padded box, clip comes before
    // background so the fill is rounded, and padding comes last so the click area includes it and
    // only the text is inset.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = minWidth.dp, minHeight = minimumHeight.dp)
            .clip(shape)
            .background(if (enabled) fill else fill.copy(alpha = 0.45f))
            .border(if (focused) 2.dp else 1.dp, if (focused) FocusGreen else Line, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = horizontalPadding.dp, vertical = verticalPadding.dp),
        contentAlignment = Alignment.Center,
    ) {
        TvText(
            text = text,
            color = when {
                // Disabled wins over focus here; an enabled focused button uses dark text on the
                // green fill.
                !enabled -> Muted
                focused -> Color(0xFF071426)
                else -> Color.White
            },
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = maxLines,
        )
    }
}
