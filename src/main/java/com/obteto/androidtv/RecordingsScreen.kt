package com.obteto.androidtv

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The TV recordings: a new one is scheduled on a channel, from a programme of the guide or by its
 * start and length; beside it, the account's recordings (pending, running or done) to cancel or play.
 */
@Composable
internal fun RecordingsScreen(
    owner: String,
    channels: List<RecordingChannel>,
    source: MutableState<RecordingScheduleSource>,
    channelState: MutableState<RecordingChannel?>,
    draft: MutableState<RecordingDraft?>,
    onChooseProgramme: (RecordingChannel) -> Unit,
    onPlay: (TvRecording, Uri) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val revision = TvRecordings.revision.collectAsState()
    val active = TvRecordings.current.collectAsState()
    val recordings = remember(owner, revision.value) { TvRecordings.list(context, owner) }
    val message = remember { mutableStateOf("") }
    // By start and length: from the next whole minute, for 30 minutes, in steps of 5 minutes.
    val start = remember { mutableLongStateOf((System.currentTimeMillis() / 60_000L + 1) * 60_000L) }
    val minutes = remember { mutableIntStateOf(30) }
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestFocusOnNextFrame(firstFocus) }
    val shown = when (source.value) {
        RecordingScheduleSource.MANUAL -> channelState.value?.let {
            RecordingDraft(it, it.name, start.longValue, start.longValue + minutes.intValue * 60_000L)
        }
        RecordingScheduleSource.GUIDE -> draft.value
    }
    val play: (TvRecording) -> Unit = { recording ->
        try {
            onPlay(recording, recordingUri(context.applicationContext, recording))
        } catch (error: ContentDownloadFailure) {
            message.value = error.clientMessage
        }
    }
    val day = SimpleDateFormat("EEE d MMM · HH:mm", Locale.forLanguageTag("es-ES"))
    val clock = SimpleDateFormat("HH:mm", Locale.forLanguageTag("es-ES"))
    Column(Modifier.fillMaxSize().background(Color(0xFF050B15)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            TvText("Grabaciones", fontSize = 24, fontWeight = FontWeight.Bold)
            RecordingScheduleSource.entries.forEach { each ->
                ActionButton(
                    when (each) {
                        RecordingScheduleSource.GUIDE -> "Desde la guía"
                        RecordingScheduleSource.MANUAL -> "Por horario"
                    },
                    { source.value = each },
                    if (each == RecordingScheduleSource.GUIDE) Modifier.focusRequester(firstFocus) else Modifier,
                    primary = source.value == each,
                )
            }
        }
        if (message.value.isNotBlank()) TvText(message.value, color = Color(0xFFFFD27A), fontSize = 14)
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(Modifier.width(260.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(count = channels.size, key = RecordingItemKey(ChannelIdRef, channels)) { index ->
                    RecordingChannelItemContent(channels, onChooseProgramme, source, channelState).invoke(this, index)
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (source.value == RecordingScheduleSource.MANUAL && channelState.value != null) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                TvText("Empieza: ${day.format(Date(start.longValue))}", fontSize = 14)
                                ActionButton("−5 min", { start.longValue -= 300_000L }, fontSize = 13)
                                ActionButton("+5 min", { start.longValue += 300_000L }, fontSize = 13)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                TvText("Dura: ${minutes.intValue} min", fontSize = 14)
                                ActionButton("−5 min", { minutes.intValue = (minutes.intValue - 5).coerceAtLeast(5) }, fontSize = 13)
                                ActionButton("+5 min", { minutes.intValue += 5 }, fontSize = 13)
                            }
                        }
                        if (shown == null) {
                            TvText(
                                if (source.value == RecordingScheduleSource.GUIDE) {
                                    "Elige un canal y, en la guía, un programa que aún no haya empezado."
                                } else {
                                    "Elige un canal."
                                },
                                color = Muted,
                                fontSize = 14,
                            )
                        } else {
                            TvText("${shown.channel.name} · ${shown.title}", fontSize = 15, fontWeight = FontWeight.Bold)
                            TvText("${day.format(Date(shown.start))}–${clock.format(Date(shown.end))}", color = Muted, fontSize = 13)
                            ActionButton("Programar grabación", {
                                message.value = try {
                                    TvRecordings.schedule(context, owner, shown.channel.id, shown.title, shown.start, shown.end)
                                    draft.value = null
                                    channelState.value = null
                                    "Grabación programada."
                                } catch (error: ContentDownloadFailure) {
                                    error.clientMessage
                                }
                            }, primary = true)
                        }
                        if (!TvRecordings.canSchedule(context)) {
                            ActionButton("Permitir alarmas y recordatorios", {
                                runCatching { context.startActivity(TvRecordings.permissionScreen(context)) }
                            })
                        }
                        if (recordings.isEmpty()) TvText("No hay grabaciones.", color = Muted, fontSize = 14)
                    }
                }
                items(
                    count = recordings.size,
                    key = RecordingItemKey(TvRecordingIdRef, recordings),
                    contentType = RecordingItemContentType(NullContentType, recordings),
                ) { index ->
                    Column(
                        Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(10.dp)).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        RecordingItemContent(recordings, play, context, active).invoke(this@items, index)
                    }
                }
            }
        }
    }
}
