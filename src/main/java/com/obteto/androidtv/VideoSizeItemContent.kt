/*
 * Draws one row of the video-size list as a clickable, focusable rounded card. The current choice
 * is marked with a check and the accent color. The row reads its entry by index and keeps its own
 * focus flag, which thickens and tints the border. Clicks go to a select action built from the
 * size, the dismiss callback and the manual-page flag. Only the selected row attaches the shared
 * focus requester, so requesting focus through it lands on the current choice.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class VideoSizeItemContent(
    private val items: List<VodVideoSize>,
    private val selected: VodVideoSize,
    private val selectedFocus: FocusRequester,
    private val onSelect: (VodVideoSize) -> Unit,
    private val onDismiss: () -> Unit,
    private val manualPage: MutableState<Boolean>
) {
    /**
     * Called with the item scope and an index, and the index must lie within items.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val size = items[index]
        // The flag is remembered across recompositions of this row, is set through
        // VideoSizeFocusListener, and picks a 2 dp accent border or a 1 dp line border.
        val focused = remember { mutableStateOf(false) }
        val isSelected = size == selected
        val shape = RoundedCornerShape(10.dp)
        // Modifier order matters: clip comes before background so the fill is rounded, and padding
        // comes last so it lies inside the border and the click area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isSelected) Modifier.focusRequester(selectedFocus) else Modifier)
                .clip(shape)
                .background(Panel)
                .border(if (focused.value) 2.dp else 1.dp, if (focused.value) PlayerAccent else Line, shape)
                .onFocusChanged(VideoSizeFocusListener(focused))
                .clickable(onClick = VideoSizeSelectAction(onSelect, size, onDismiss, manualPage))
                .padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            TvText(
                text = (if (isSelected) "✓  " else "") + size.label,
                color = if (isSelected) PlayerAccent else Color.White,
                fontSize = 16,
                fontWeight = FontWeight.SemiBold
            )
            // The description is muted and cut to two lines.
            TvText(text = size.description, color = Muted, fontSize = 12, maxLines = 2)
        }
    }
}
