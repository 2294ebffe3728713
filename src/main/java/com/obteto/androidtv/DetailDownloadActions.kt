package com.obteto.androidtv

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * The details' download action: a movie downloads (after ContentDownloadWarning) or plays its
 * download; a series picks an episode in EpisodeDownloadPicker. The running download of this title
 * shows ContentDownloadProgress, which cancels it; its outcome's message stays below.
 */
@Composable
internal fun DetailDownloadActions(
    entry: Entry,
    episodes: List<Entry>,
    owner: String,
    session: String,
    onPlayFile: (Entry, Uri) -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val state by ContentDownloads.state.collectAsState()
    val warning = remember(entry.id) { mutableStateOf<Entry?>(null) }
    val picking = remember(entry.id) { mutableStateOf(false) }
    val message = remember(entry.id) { mutableStateOf("") }

    fun target(item: Entry) = ContentDownloadTarget(
        owner, ContentKind.canonical(item.type), item.id, if (item.type == "episode") item.parentId else "",
    )
    fun downloaded(item: Entry) = ContentDownloadStorage.downloadedUri(appContext, target(item)) != null

    // A downloaded title plays from its file; another asks before it downloads, unless one runs.
    fun choose(item: Entry) {
        message.value = ""
        if (downloaded(item)) {
            try {
                localDownloadUri(appContext, target(item))?.let { onPlayFile(item, it) }
            } catch (error: ContentDownloadFailure) {
                message.value = error.clientMessage
            }
        } else if (ContentDownloads.active) {
            message.value = "Hay una descarga en curso."
        } else if (TvRecordings.active) {
            message.value = "Hay una grabación de TV en curso."
        } else {
            warning.value = item
        }
    }

    val ownTarget = state.target?.let { if (entry.type == "series") it.seriesId == entry.id else it.kind == "movie" && it.id == entry.id } == true
    if (entry.type == "series") {
        DetailActionButton("Descargas", { picking.value = true }, Modifier.fillMaxWidth())
    } else {
        val done = remember(entry.id, state) { downloaded(entry) }
        DetailActionButton(if (done) "Ver descarga" else "Descargar", { choose(entry) }, Modifier.fillMaxWidth())
    }
    if (state.active && ownTarget) {
        ContentDownloadProgress(state, Modifier.fillMaxWidth()) { ContentDownloads.stop(context) }
    }
    val outcome = message.value.ifBlank { state.message.takeIf { !state.active && ownTarget }.orEmpty() }
    if (outcome.isNotBlank()) TvText(outcome, color = Color(0xFFFF9AA8), fontSize = 14)

    if (picking.value) {
        val options = remember(episodes, state) {
            episodes.map { EpisodeDownloadOption("${it.subtitle}: ${it.name}", downloaded(it)) }
        }
        EpisodeDownloadPicker(options, onDismiss = { picking.value = false }) { index ->
            picking.value = false
            choose(episodes[index])
        }
    }
    warning.value?.let { item ->
        ContentDownloadWarning(starting = state.active, onDismiss = { warning.value = null }) {
            warning.value = null
            ContentDownloads.start(context, target(item), item.name, session)
        }
    }
}
