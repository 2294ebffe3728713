/*
 * Draws one full-width action button per track option, showing its label and passing that option
 * to onSelect when pressed.
 */
package com.obteto.androidtv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class TrackPickerItemContent(
    private val items: List<TrackOption>,
    private val onSelect: (TrackOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        ActionButton(
            option.label,
            remember(onSelect, option) { { onSelect(option) } },
            Modifier.fillMaxWidth(),
        )
    }
}
