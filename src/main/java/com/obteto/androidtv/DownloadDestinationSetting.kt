package com.obteto.androidtv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The settings' download destination: the device's Descargas/Obteto, or a USB or SD volume picked
 * in DownloadVolumePicker. onChoose takes DEFAULT_DESTINATION or the volume's id.
 */
@Composable
internal fun DownloadDestinationSetting(
    navLeft: Modifier,
    options: ContentDownloadStorage.Options,
    changing: Boolean,
    status: String,
    onChoose: (String) -> Unit,
) {
    val picking = remember { mutableStateOf(false) }
    val place = options.externalLabel?.let { if (options.connected) it else "$it (no conectada)" }
        ?: ContentDownloadStorage.DEFAULT_DESTINATION
    TvText("Descargas: $place", fontSize = 16, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ActionButton(ContentDownloadStorage.DEFAULT_DESTINATION, { onChoose(ContentDownloadStorage.DEFAULT_DESTINATION) }, navLeft, enabled = !changing)
        ActionButton("USB o SD", { picking.value = true }, enabled = !changing && options.volumes.isNotEmpty())
    }
    if (status.isNotBlank()) TvText(status, color = Muted, fontSize = 14)
    if (picking.value) {
        DownloadVolumePicker(options.volumes, onDismiss = { picking.value = false }) { volume ->
            picking.value = false
            onChoose(volume.id)
        }
    }
}
