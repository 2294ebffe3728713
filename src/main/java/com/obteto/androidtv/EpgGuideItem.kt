/*
 * Renders one guide entry as a rounded card whose fill and border change while it has focus. The
 * card is clickable only when a selection callback is given and the programme starts after the
 * time provided by LocalEpgNowMillis; otherwise it is just focusable, so D-pad navigation can
 * still reach it. Focus is kept in a remembered MutableState that EpgFocusHandler writes from
 * onFocusChanged, and the card reads that state to pick its colours. The text shows a date and
 * time range, then the title, a progress bar and an optional description.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Lazy list item showing one programme of the EPG guide; programmes that have not started yet can be selected. */
@Composable
internal fun LazyItemScope.EpgGuideItem(
    items: List<Programme>,
    index: Int,
    onProgrammeSelected: ((Programme) -> Unit)?,
) {
    val item = items[index]
    // Remembered so the focus flag survives recomposition. EpgFocusHandler writes it, and the
    // colour choices below read it.
    val focused = remember { mutableStateOf(false) }
    val programEpoch = programmeEpoch(item.start)
    // A start equal to the current millis counts as already started, so it is not selectable. A
    // null callback also disables selection.
    val canUseSchedule = if (onProgrammeSelected != null) {
        programEpoch > LocalEpgNowMillis.current
    } else {
        false
    }
    val focusOrSelect = if (canUseSchedule && onProgrammeSelected != null) {
        // Keyed on the epoch, the callback and the programme, so the click action is rebuilt only
        // when one of them changes.
        val onClick = remember(programEpoch, onProgrammeSelected, item) {
            ProgrammeSelectionAction(programEpoch, onProgrammeSelected, item)
        }
        Modifier.clickable(onClickLabel = "Usar el horario del programa", onClick = onClick)
    } else {
        Modifier.focusable()
    }
    val focusedNow = focused.value
    val fill = if (focusedNow) {
        Color(0xFF19344A)
    } else {
        Panel
    }
    val borderWidth = if (focusedNow) 2.dp else 1.dp
    val border = if (focusedNow) FocusGreen else Line
    val cardBase = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .background(fill)
        .border(width = borderWidth, color = border, shape = RoundedCornerShape(10.dp))
    // Remembered without keys, so each item keeps one handler bound to its own focus state.
    val focusHandler = remember { EpgFocusHandler(focused) }
    // onFocusChanged comes before the clickable or focusable modifier so it can observe that
    // modifier's focus. The padding comes last, so the background and border cover the whole card
    // while the content is inset.
    val focusableBase = cardBase
        .onFocusChanged(focusHandler)
        .then(focusOrSelect)
        .padding(12.dp)
    Column(
        modifier = focusableBase,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Spanish locale, so the abbreviated weekday and month names come out in Spanish. A new
        // formatter is created on each composition.
        val dateFmt = SimpleDateFormat("EEE d MMM", Locale.forLanguageTag("es-ES"))
        val time = "${dateFmt.format(Date(programEpoch))} · ${programmeTime(item.start)}–${programmeTime(item.end)}"
        TvText(time, color = Muted, fontSize = 12)
        TvText(item.title, fontSize = 15, fontWeight = FontWeight.Bold)
        ProgrammeProgress(
            item,
            modifier = Modifier.padding(top = 6.dp),
        )
        // A blank description adds no row and no extra top padding.
        if (item.description.isNotBlank()) {
            TvText(
                item.description,
                modifier = Modifier.padding(top = 5.dp),
                color = Muted,
                fontSize = 13,
            )
        }
    }
}

private data class EpgSelection(
    val epoch: Long,
    val onSelected: ((Programme) -> Unit)?,
    val item: Programme,
) : () -> Unit {
    override fun invoke() {
        onSelected?.invoke(item)
    }
}

/**
 * Copies the focus flag into shared state; each write triggers recomposition, so the card's
 * colours follow focus.
 */
private class EpgFocusHandler(private val focused: androidx.compose.runtime.MutableState<Boolean>) :
    (androidx.compose.ui.focus.FocusState) -> Unit {
    override fun invoke(state: androidx.compose.ui.focus.FocusState) {
        focused.value = state.isFocused
    }
}
