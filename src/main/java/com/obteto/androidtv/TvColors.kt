package com.obteto.androidtv

import androidx.compose.ui.graphics.Color

/** Border and fill of the focused or selected item. */
val FocusGreen = Color(0xFF9DE653)

/** Border of an item at rest. */
val Line = Color(0xFF2A3B55)

/** Secondary text. */
val Muted = Color(0xFFA7B5CB)

/** Fill of cards and rows. */
val Panel = Color(0xFF0F1D34)

/** Highlight of the player's controls and choices. */
val PlayerAccent = Color(0xFF5AD5F6)
