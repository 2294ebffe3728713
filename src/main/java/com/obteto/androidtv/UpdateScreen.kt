/*
 * Renders an update offer read from a JSON object. The version, the required flag and the notes
 * are read with optString and optBoolean, so a missing key shows empty text or counts as not
 * required. The main button's label depends on downloading and isTelevision, and the button is
 * disabled while a download runs. The Downloader button appears only on a TV. Focus goes to the
 * main button once the screen is composed, and Back dismisses, the same as "Ahora no".
 */
package com.obteto.androidtv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A newer version: its notes and the ways to get it. A TV downloads and installs it itself or
 * through the Downloader app; a phone opens the download in the browser. Back or "Ahora no"
 * dismisses this version.
 */
@Composable
internal fun UpdateScreen(
    isTelevision: Boolean,
    info: JSONObject?,
    status: String,
    downloading: Boolean,
    hasDownloader: Boolean,
    onDownload: () -> Unit,
    onDownloader: () -> Unit,
    onDismiss: () -> Unit,
) {
    val firstAction = remember { FocusRequester() }
    BackHandler(onBack = onDismiss)
    LaunchedEffect(Unit) { requestPrimaryFocusAfterFrame(firstAction) }
    Column(
        Modifier.fillMaxSize().padding(40.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A null info still renders the heading, with an empty version.
        TvText("Nueva versión ${info?.optString("version").orEmpty()}", fontSize = 26, fontWeight = FontWeight.Bold)
        TvText("Versión instalada: $APP_VERSION", color = Muted)
        // Comparing with true hides the banner when info is null or when "required" is missing or
        // false.
        if (info?.optBoolean("required") == true) {
            TvText(
                "Esta actualización es obligatoria.",
                Modifier.background(Color(0xFF5A3A0A), RoundedCornerShape(8.dp)).padding(10.dp),
                color = Color(0xFFFFE2A8),
            )
        }
        TvText(info?.optString("notes").orEmpty(), Modifier.widthIn(max = 720.dp))
        if (status.isNotBlank()) TvText(status, color = Muted)
        // downloading is checked first, so a TV that is downloading shows "Descargando…",
        // disabled, rather than the install label.
        ActionButton(
            when {
                downloading -> "Descargando…"
                isTelevision -> "Instalar actualización"
                else -> "Descargar actualización"
            },
            onDownload,
            Modifier.focusRequester(firstAction),
            enabled = !downloading,
            primary = true,
        )
        if (isTelevision) {
            // Only the label depends on hasDownloader; both labels call the same onDownloader.
            ActionButton(if (hasDownloader) "Abrir en Downloader" else "Instalar Downloader", onDownloader)
        }
        ActionButton("Ahora no", onDismiss)
    }
}
