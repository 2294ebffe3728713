/*
 * Renders one list row for items[index]: title, start date-time, a status line and at most one
 * action button. active.value is read inside the composable, so the status and buttons follow
 * changes to the active recording. A saved recording gets a play button. An unsaved one with no
 * result that isn't active gets a cancel button. Otherwise the row has no button.
 */
package com.obteto.androidtv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import java.text.DateFormat
import java.util.Date

internal class RecordingItemContent(
    private val items: List<TvRecording>,
    private val onPlay: (TvRecording) -> Unit,
    private val context: Context,
    private val active: State<TvRecording?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val recording = items[index]
        TvText(recording.title, fontSize = 15, fontWeight = FontWeight.Bold)
        // Date reads startsAt as epoch milliseconds, and both date and time use the locale's SHORT
        // style.
        TvText(
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
            ).format(Date(recording.startsAt)),
            fontSize = 12
        )
        // Matching the active recording's id takes priority over any stored result. A null result
        // falls back to the scheduled label.
        val status = if (active.value?.id == recording.id) "Grabando" else {
            recording.result ?: "Programada"
        }
        TvText(status, fontSize = 12)
        if (recording.saved) {
            // Keying remember on onPlay and recording reuses the same PlayAction until either one
            // changes.
            ActionButton(
                "Reproducir grabación",
                onClick = remember(onPlay, recording) { PlayAction(onPlay, recording) },
                fontSize = 12
            )
        } else if (recording.result == null && active.value?.id != recording.id) {
            // Only pending recordings that are not currently running can be cancelled
            ActionButton(
                "Cancelar programación",
                onClick = remember(context, recording) { CancelRecordingAction(context, recording) },
                fontSize = 12
            )
        }
    }
}
