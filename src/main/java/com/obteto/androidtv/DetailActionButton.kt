package com.obteto.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** An action of the movie and series details (play, resume, watched, a season's header). */
@Composable
internal fun DetailActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Int = 15,
    primary: Boolean = false,
) {
    ActionButton(text, onClick, modifier, primary = primary, fontSize = size, horizontalPadding = 12, minimumHeight = 36)
}
