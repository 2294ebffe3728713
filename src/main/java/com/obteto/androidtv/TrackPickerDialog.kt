/*
 * Builds the player's audio and subtitle choices from a media3 Tracks value and shows them in a
 * dialog. trackOptions walks the audio and text groups and turns each supported track into a
 * labelled TrackOption, with a check mark on the selected ones. When any text group exists, it
 * adds an "off" option with index -1. TrackPickerDialog lists these options and hands the one
 * picked to onSelect; applying the choice is the caller's job. Once the dialog is composed, focus
 * goes to the list, or to the close button when there are no options.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.C
import androidx.media3.common.Tracks

/** The audio and subtitle tracks of [tracks], the selected ones marked; "off" for subtitles. */
internal fun trackOptions(tracks: Tracks): List<TrackOption> {
    // Only audio and text groups are kept, so video and other track types never become options.
    val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO || it.type == C.TRACK_TYPE_TEXT }
    val options = groups.flatMap { group ->
        (0 until group.length).filter(group::isTrackSupported).map { index ->
            val format = group.getTrackFormat(index)
            // The name falls back from the label to the language and then to the 1-based position;
            // a third track with neither shows "3".
            val name = format.label ?: format.language ?: "${index + 1}"
            val kind = if (group.type == C.TRACK_TYPE_AUDIO) "Audio" else "Subtítulos"
            // A selected track's text starts with "✓  ". Options keep the order of the groups, and
            // within each group the order of its tracks.
            TrackOption((if (group.isTrackSelected(index)) "✓  " else "") + "$kind: $name", group, index, group.type)
        }
    }
    // With no text group, the list is returned without an "off" entry. Otherwise the entry borrows
    // the first text group, and index -1 marks it as no track.
    val subtitleGroup = groups.firstOrNull { it.type == C.TRACK_TYPE_TEXT } ?: return options
    // "Off" is checked only when no text group is selected; two subtitle groups, both unselected,
    // give "✓  Subtítulos: desactivados".
    val off = groups.none { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
    return options + TrackOption((if (off) "✓  " else "") + "Subtítulos: desactivados", subtitleGroup, -1, C.TRACK_TYPE_TEXT)
}

@Composable
internal fun TrackPickerDialog(options: List<TrackOption>, onSelect: (TrackOption) -> Unit, onDismiss: () -> Unit) {
    // One requester is attached to whichever element is shown, the close button or the list, so
    // the single effect below can focus either one.
    val listFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(420.dp)
                .background(Panel, RoundedCornerShape(14.dp))
                .border(1.dp, Line, RoundedCornerShape(14.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TvText("Audio y subtítulos", fontSize = 20, fontWeight = FontWeight.SemiBold)
            if (options.isEmpty()) {
                TvText("Este contenido no tiene otras pistas.", color = Muted)
                ActionButton("Cerrar", onDismiss, Modifier.focusRequester(listFocus))
            } else {
                LazyColumn(
                    Modifier.heightIn(max = 360.dp).focusRequester(listFocus),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each key joins the type, the group's id and the index, so the "off" entry
                    // (index -1) never shares a key with a track of the group it borrows.
                    items(
                        options.size,
                        key = TrackPickerItemKey({ (it as TrackOption).run { "$type:${group.mediaTrackGroup.id}:$index" } }, options),
                        contentType = TrackPickerItemContentType(NullContentType, options),
                    ) { index -> TrackPickerItemContent(options, onSelect)(this, index) }
                }
            }
        }
        // The effect runs once, after the focusRequester modifiers above have been applied, so
        // requestFocus has a target.
        LaunchedEffect(Unit) { listFocus.requestFocus() }
    }
}
