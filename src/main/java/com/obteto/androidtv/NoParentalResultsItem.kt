package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content that shows only a fixed no-results text.
 */
internal val noParentalResultsItem: @Composable LazyItemScope.() -> Unit = {
    TvText("No hay resultados.", fontSize = 14)
}
