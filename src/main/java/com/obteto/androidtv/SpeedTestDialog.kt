/*
 * Builds a manual internet speed-test dialog for the TV app, with two semicircular gauges for
 * download and upload. The start button creates a NetworkSpeedTest, clears earlier figures and
 * runs it in a coroutine; its progress and stage callbacks feed shared MutableState that redraws
 * the gauges and status line. The runner and job states are what cancellation acts on, from the
 * button, the close path and disposal. Each asynchronous write first checks that its test is still
 * the one held in runner, so a replaced run cannot change the screen.
 */
package com.obteto.androidtv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun SpeedGauge(
    label: String,
    value: Double?,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier
) {
    // The gauge scale grows with the reading: 80 Mbps uses 100, 250 uses 500 and 700 uses 1000. A
    // null value counts as 0 and uses 100.
    val max = when {
        (value ?: 0.0) > 500.0 -> 1000.0
        (value ?: 0.0) > 100.0 -> 500.0
        else -> 100.0
    }
    // The fraction is clamped to 0..1, so 250 Mbps on the 500 scale gives 0.5 and a 90° arc, while
    // 1200 Mbps on the 1000 scale stays full. animateFloatAsState eases the arc between readings
    // instead of jumping.
    val progress by animateFloatAsState(
        targetValue = ((value ?: 0.0) / max).toFloat().coerceIn(0f, 1f),
        label = "speed"
    )
    // The Spanish locale gives a decimal comma, as in "93,4 Mbps". A null value shows a dash until
    // the first reading arrives.
    val text = value?.let { "%.1f Mbps".format(Locale("es", "ES"), it) } ?: "— Mbps"
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        TvText(label, fontSize = 16, fontWeight = FontWeight.Bold, color = color)
        Box(Modifier
            .fillMaxWidth()
            .height(104.dp), contentAlignment = Alignment.BottomCenter) {
            Canvas(Modifier
                .fillMaxSize()
                .padding(8.dp)) {
                val stroke = 9.dp.toPx()
                // The radius is limited by half the width and by the full height, minus a margin,
                // so the half circle fits the box.
                val radius = kotlin.math.min(size.width / 2f, size.height) - 8.dp.toPx()
                // The circle's centre sits on the bottom edge, so only its upper half is inside
                // the canvas.
                val topLeft = androidx.compose.ui.geometry.Offset(size.width / 2f - radius, size.height - radius)
                val arcSize = androidx.compose.ui.geometry.Size(radius * 2f, radius * 2f)
                // The background track runs from 180° (left) clockwise through the top to the
                // right, always a full half circle.
                drawArc(
                    color = androidx.compose.ui.graphics.Color(0xFF30435D),
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke)
                )
                // The coloured arc uses the same start and geometry as the track and is drawn over
                // it, so its sweep shows the animated fraction.
                drawArc(
                    color = color,
                    startAngle = 180f,
                    sweepAngle = 180f * progress,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke)
                )
            }
            TvText(text, fontSize = 20, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Cancels the test runner and its coroutine and shows the cancelled message. The runner state is
 * left in place, and the dialog's own state updates are turned off only through the coroutine's
 * cancellation.
 */
private fun stopSpeedTest(
    runner: MutableState<NetworkSpeedTest?>,
    job: MutableState<Job?>,
    running: MutableState<Boolean>,
    message: MutableState<String>
) {
    runner.value?.cancel()
    job.value?.cancel()
    running.value = false
    message.value = "Prueba cancelada."
}

/**
 * Test de velocidad manual.
 *
 * La prueba solo empieza cuando el usuario pulsa el botón de inicio y puede
 * cancelarse en cualquier momento. Las cifras son orientativas.
 */
@Composable
fun SpeedTestDialog(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val runner = remember { mutableStateOf<NetworkSpeedTest?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }
    val running = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("Pulsa Iniciar para medir tu conexión.") }
    val result = remember { mutableStateOf<SpeedTestResult?>(null) }
    val download = remember { mutableStateOf<Double?>(null) }
    val upload = remember { mutableStateOf<Double?>(null) }
    val firstFocus = remember { FocusRequester() }
    // Cancels any running test when the dialog leaves composition, even if close() was never
    // called.
    DisposableEffect(Unit) {
        onDispose {
            runner.value?.cancel()
            job.value?.cancel()
        }
    }
    // The back or outside dismiss and the Cerrar button share this path: stop first, then notify
    // the caller.
    fun close() {
        stopSpeedTest(runner, job, running, message)
        onDismiss()
    }
    // With the platform default width off, the widthIn and fillMaxWidth limits below set the
    // dialog's size.
    Dialog(onDismissRequest = { close() }, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .widthIn(max = 660.dp)
                .fillMaxWidth(0.94f)
                .heightIn(max = 480.dp)
                .background(androidx.compose.ui.graphics.Color(0xFF101D33), RoundedCornerShape(18.dp))
                .padding(14.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            TvText("Test de velocidad", fontSize = 22, fontWeight = FontWeight.Bold)
            TvText("Medición orientativa con Cloudflare · No mide un canal concreto.", fontSize = 13)
            TvText("Inicio manual · Hasta 35 MB por prueba · Puedes cancelarla.", fontSize = 12, color = Muted)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                SpeedGauge("↓ BAJADA", download.value, androidx.compose.ui.graphics.Color(0xFF00D7ED), Modifier.weight(1f))
                SpeedGauge("↑ SUBIDA", upload.value, androidx.compose.ui.graphics.Color(0xFFB7EA32), Modifier.weight(1f))
            }
            TvText(message.value, fontSize = 14)
            result.value?.let {
                // Latency is rounded to whole milliseconds.
                TvText("Latencia HTTP: %.0f ms".format(Locale("es", "ES"), it.latencyMs), fontSize = 18)
                // MB here means 1,000,000 bytes, so 25,000,000 bytes down plus 10,000,000 up shows
                // "35,0 MB".
                val totalBytes = it.downloadBytes + it.uploadBytes
                TvText("Datos transferidos: %.1f MB".format(Locale("es", "ES"), totalBytes / 1_000_000.0), fontSize = 12)
            }
            // After a cancellation the result is still null, so the button reads "Iniciar prueba"
            // again rather than "Repetir prueba".
            val actionLabel = when {
                running.value -> "Cancelar prueba"
                result.value == null -> "Iniciar prueba"
                else -> "Repetir prueba"
            }
            ActionButton(actionLabel, {
                if (running.value) {
                    stopSpeedTest(runner, job, running, message)
                    return@ActionButton
                }
                // Earlier figures are cleared before launch so the gauges return to the dash while
                // the new test warms up.
                val test = NetworkSpeedTest()
                runner.value = test
                result.value = null
                download.value = null
                upload.value = null
                running.value = true
                message.value = "Preparando prueba…"
                job.value = scope.launch {
                    try {
                        val completed = test.run(
                            progress = { isUpload, mbps ->
                                withContext(Dispatchers.Main) {
                                    // The identity check drops updates from a test that is no
                                    // longer in runner, because a new start has replaced it.
                                    if (runner.value === test) {
                                        if (isUpload) upload.value = mbps else download.value = mbps
                                    }
                                }
                            },
                            stage = { status ->
                                withContext(Dispatchers.Main) {
                                    if (runner.value === test) message.value = status
                                }
                            }
                        )
                        if (runner.value === test) {
                            result.value = completed
                            message.value = "Prueba terminada."
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the general catch below cannot turn a user
                        // cancel into the connection-error message.
                        throw e
                    } catch (_: Exception) {
                        if (runner.value === test) {
                            message.value = "No se pudo completar la prueba. Comprueba la conexión y vuelve a intentarlo."
                        }
                    } finally {
                        // Only the current test may clear the running flag. A replaced test
                        // finishing late would otherwise flip the button back to start while the
                        // new run goes on.
                        if (runner.value === test) running.value = false
                    }
                }
            }, Modifier.fillMaxWidth().focusRequester(firstFocus), fontSize = 14)
            ActionButton("Cerrar", { close() }, Modifier.fillMaxWidth(), fontSize = 14)
        }
        // Focus moves to the start/cancel button when the dialog opens so the remote can act on it
        // at once.
        LaunchedEffect(Unit) { firstFocus.requestFocus() }
    }
}
