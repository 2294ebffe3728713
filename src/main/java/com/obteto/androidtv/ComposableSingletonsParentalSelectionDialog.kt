package com.obteto.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ParentalSelectionDialogKt` {
  /**
   * Item content that shows only a fixed no-results text.
   */
  internal val `lambda$_483565474`: @Composable LazyItemScope.() -> Unit = {
                    TvText("No hay resultados.", fontSize = 14)
                }
}
