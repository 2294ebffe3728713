/*
 * Renders one toggleable checkbox row for an index of a lazy list of parental-control items. The
 * row reads the shared draft selection to show its mark, and passes toggles to
 * ItemSelectionChangeHandler together with kind, item and draft. Focus is wired to the screen
 * through two requesters: the row equal to the first entry of itemsState registers firstItemFocus,
 * and the key handler is given searchFocus.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

class ParentalItemContent(
    private val items: List<ParentalItem>,
    private val kind: String,
    private val firstItemFocus: FocusRequester,
    private val draft: MutableState<ParentalSelection>,
    private val itemsState: MutableState<List<ParentalItem>>,
    private val searchFocus: FocusRequester,
) {

    // One checkbox row of the parental selection list; the first item takes the initial focus.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Per-row focus flag set by EpgGuideFocusListener; it switches the background, the border
        // width and the border colour.
        val focused = remember { mutableStateOf(false) }
        // Reading draft.value here recomposes the row whenever the selection changes, so the mark
        // follows each toggle.
        val checked = draft.value.ids(kind).contains(item.id)
        // Handlers are remembered per item, and per kind for toggles, so recomposition keeps the
        // same instances.
        Row(
            Modifier.fillMaxWidth()
                .then(if (item == itemsState.value.firstOrNull()) Modifier.focusRequester(firstItemFocus) else Modifier)
                .onPreviewKeyEvent(remember(item) { DirectionUpFirstItemKeyHandler(item, searchFocus, itemsState) })
                .clip(RoundedCornerShape(9.dp))
                .background(if (focused.value) Color(0xFF19344A) else Color(0xFF091426))
                .border(if (focused.value) 3.dp else 1.dp, if (focused.value) Color(0xFF72EF87) else Color(0xFF344562), RoundedCornerShape(9.dp))
                .onFocusChanged(remember { EpgGuideFocusListener(focused) })
                .toggleable(checked, role = Role.Checkbox, onValueChange = remember(kind, item) { ItemSelectionChangeHandler(kind, item, draft) })
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mark turns green when checked; the name takes the remaining width and wraps to
            // at most two lines.
            TvText(if (checked) "☑" else "☐", color = if (checked) Color(0xFF72EF87) else Color.White, fontSize = 23)
            TvText(item.name, Modifier.weight(1f), maxLines = 2, fontSize = 15)
        }
    }
}
