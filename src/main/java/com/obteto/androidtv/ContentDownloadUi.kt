/*
 * Compose dialogs and a progress card for content downloads. The warning, episode picker and
 * volume picker all render through the private ContentDownloadDialog, which supplies the title,
 * the card styling and the dismiss rules, and each of them adds its own body content. Each one
 * waits one frame after entering composition and then moves focus to its primary button, so a
 * D-pad user starts on a usable control. The progress card is not a dialog: the caller places it
 * through its modifier and can add a cancel button by passing onCancel.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Shows a storage warning before a download starts. While starting is true, the dialog ignores
 * back presses and outside taps and the button is disabled, so the user cannot close the dialog or
 * start a second download from it.
 */
@Composable
fun ContentDownloadWarning(
    starting: Boolean,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
) {
    val downloadFocusRequester = remember { FocusRequester() }

    ContentDownloadDialog(
        title = "Espacio del dispositivo",
        onDismiss = onDismiss,
        dismissible = !starting,
    ) {
        TvText(
            text = "Comprueba el espacio libre antes de descargar para evitar llenar el almacenamiento de tu dispositivo.",
            color = Color(0xFFDBE7FA),
        )
        TvText(
            text = "La descarga va a empezar",
            fontWeight = FontWeight.SemiBold,
        )
        ActionButton(
            text = "Descargar",
            onClick = onDownload,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(downloadFocusRequester),
            enabled = !starting,
        )
        // Keyed on Unit, so the effect runs once when the dialog content enters composition and is
        // not restarted when starting changes.
        LaunchedEffect(Unit) {
            // Wait one frame so the button is attached before requesting focus.
            withFrameNanos { }
            downloadFocusRequester.requestFocus()
        }
    }
}

@Composable
fun ContentDownloadProgress(
    state: ContentDownloadState,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null,
) {
    // The outer padding comes before clip, so it leaves a margin outside the rounded background.
    // The inner padding sits inside that background.
    Column(
        modifier = modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFA081126))
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Cancelling always takes priority. Otherwise, progress 42 gives "Descargando · 42 %".
        // When progress is null, takeIf returns null and the elvis picks "Descarga en curso", so
        // the "?: 0" text is built but then thrown away.
        val label = when {
            state.cancelling -> "Cancelando descarga…"
            else -> "Descargando · ${state.progress ?: 0} %".takeIf {
                state.progress != null
            } ?: "Descarga en curso"
        }

        TvText(
            text = label,
            fontSize = 14,
            fontWeight = FontWeight.Bold,
        )
        TvText(
            text = "La reproducción estará disponible al terminar la descarga.",
            color = Color(0xFFDBE7FA),
            fontSize = 12,
        )
        // The button and its focus state are composed only when a cancel callback is passed.
        // Switching onCancel between null and non-null changes the composition structure and
        // creates a new FocusRequester.
        onCancel?.let { cancelContentDownload ->
            val cancelFocusRequester = remember { FocusRequester() }
            val context = LocalContext.current
            val isTelevisionDevice = isTelevisionDevice(context)
            val inputModeManager = LocalInputModeManager.current
            ActionButton(
                text = "Cancelar descarga",
                onClick = cancelContentDownload,
                modifier = Modifier.focusRequester(cancelFocusRequester),
                enabled = !state.cancelling,
                fontSize = 13,
                minimumHeight = 36,
                horizontalPadding = 6,
            )
            // Keyed on cancelling. Once cancellation starts, the button is disabled and focus is
            // not requested. If cancelling goes back to false, the effect runs again and focuses
            // the button again. On television devices, keyboard input mode is requested first so
            // that focus works in D-pad mode rather than touch mode.
            LaunchedEffect(state.cancelling) {
                if (state.cancelling) return@LaunchedEffect

                withFrameNanos { }
                if (isTelevisionDevice) {
                    inputModeManager.requestInputMode(InputMode.Keyboard)
                }
                cancelFocusRequester.requestFocus()
            }
        }
    }
}

/**
 * onSelect receives the row index, not the option, so the caller must resolve it against the same
 * list it passed in. Rows are not keyed, so they are identified by position, and the prefix
 * depends on whether that episode is already downloaded.
 */
@Composable
fun EpisodeDownloadPicker(
    episodes: List<EpisodeDownloadOption>,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    val episodeFocusRequester = remember { FocusRequester() }

    ContentDownloadDialog(
        title = "Descargas de la serie",
        onDismiss = onDismiss,
    ) {
        LazyColumn(
            modifier = Modifier.heightIn(max = 340.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            itemsIndexed(episodes) { index, episode ->
                val prefix = if (episode.downloaded) "Ver descarga" else "Descargar"
                ActionButton(
                    text = "$prefix · ${episode.title}",
                    onClick = { onSelect(index) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (index == 0) Modifier.focusRequester(episodeFocusRequester) else Modifier),
                    fontSize = 13,
                    maxLines = 2,
                )
            }
        }
        // With an empty list no row holds the requester, so focus is requested only when the first
        // row exists.
        if (episodes.isNotEmpty()) {
            LaunchedEffect(Unit) {
                withFrameNanos { }
                episodeFocusRequester.requestFocus()
            }
        }
    }
}

/**
 * Lets the user pick an external volume and passes the chosen volume object to onSelect. Rows are
 * keyed by volume id, so row state follows the volume when the list changes. The location text
 * depends only on whether mediaVolume is set: non-null shows "Descargas/Obteto", and null shows
 * "Carpeta de Obteto".
 */
@Composable
fun DownloadVolumePicker(
    volumes: List<ExternalDownloadVolume>,
    onDismiss: () -> Unit,
    onSelect: (ExternalDownloadVolume) -> Unit,
) {
    val volumeFocusRequester = remember { FocusRequester() }
    ContentDownloadDialog(
        title = "Almacenamiento externo",
        onDismiss = onDismiss,
    ) {
        LazyColumn(
            modifier = Modifier.heightIn(max = 280.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            itemsIndexed(volumes, key = { _, volume -> volume.id }) { index, volume ->
                val location = if (volume.mediaVolume != null) {
                    "Descargas/Obteto"
                } else {
                    "Carpeta de Obteto"
                }
                ActionButton(
                    text = "${volume.label} · $location",
                    onClick = { onSelect(volume) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (index == 0) Modifier.focusRequester(volumeFocusRequester) else Modifier),
                    fontSize = 13,
                    maxLines = 2,
                )
            }
        }

        // Keyed on the first volume's id, so focus moves to the new first entry when the list's
        // head changes, and not on every recomposition. The requester is attached only to the
        // first row, so focus is requested only when that row exists.
        if (volumes.isNotEmpty()) {
            LaunchedEffect(volumes.firstOrNull()?.id) {
                withFrameNanos { }
                volumeFocusRequester.requestFocus()
            }
        }
    }
}

/**
 * When dismissible is false, back press and outside taps no longer dismiss the dialog, but
 * onDismiss is still wired for other dismiss requests.
 */
@Composable
private fun ContentDownloadDialog(
    title: String,
    onDismiss: () -> Unit,
    dismissible: Boolean = true,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
        ),
    ) {
        // fillMaxWidth followed by widthIn caps the card at 440dp, so it fills narrow windows and
        // stays that width on wide screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 440.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF081126))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TvText(
                text = title,
                fontSize = 21,
                fontWeight = FontWeight.Bold,
            )
            // Body content follows the title in the same column, so it gets the same 10dp spacing.
            content()
        }
    }
}
