/*
 * Two Compose overlays that cover their parent with a translucent dark layer and center their
 * content on it. ReconnectOverlay draws a two-arc ring that spins while reconnecting and stays
 * still once reconnecting is false, with status text, an attempt counter and a hint.
 * PlaybackNotice shows any given message. In both, compact shrinks sizes, spacing and font sizes.
 */
package com.obteto.androidtv

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ReconnectOverlay(
    attempt: Int,
    reconnecting: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The transition exists only in the reconnecting branch, so each time reconnecting turns true
    // it is newly created and the spin starts again from 0. Otherwise -90 puts the arc start at
    // twelve o'clock, since canvas angles run clockwise from three o'clock.
    val angle = if (reconnecting) {
        val transition = rememberInfiniteTransition(label = "channel-reconnection")
        // A linear 1250 ms tween from 0 to 360 in Restart mode gives one even turn per 1.25 s, and
        // 360 and 0 draw the same, so the jump back cannot be seen.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(1250, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "reconnect-ring",
        ).value
    } else {
        -90f
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xB8050B15)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The stroke is centered on the circle's edge, so the 4 dp padding leaves room for the
            // half that lies outside the radius.
            Canvas(modifier = Modifier.size(if (compact) 44.dp else 72.dp).padding(4.dp)) {
                val stroke = Stroke(width = if (compact) 3.5.dp.toPx() else 4.5.dp.toPx(), cap = StrokeCap.Round)
                // The full circle in a muted color is the track behind the two arcs.
                drawCircle(color = Color(0xFF233247), style = stroke)
                drawArc(
                    color = PlayerAccent,
                    startAngle = if (reconnecting) angle else -90f,
                    sweepAngle = 132f,
                    useCenter = false,
                    style = stroke,
                )
                // Offsetting by 180 puts this arc opposite the first, leaving two 48-degree gaps
                // (180 − 132). At rest the first arc spans −90 to 42 and this one spans 90 to 222.
                drawArc(
                    color = Color(0xFF9DE653),
                    startAngle = (if (reconnecting) angle else -90f) + 180f,
                    sweepAngle = 132f,
                    useCenter = false,
                    style = stroke,
                )
            }
            TvText(
                text = if (reconnecting) "Reconectando…" else "No se ha podido reconectar",
                fontSize = if (compact) 14 else 22,
                fontWeight = FontWeight.SemiBold,
            )
            // Counts above 7 are clamped, so attempt 9 reads "Intento 7 de 7". Zero or negative
            // hides the line.
            if (attempt > 0) {
                TvText(
                    text = "Intento ${attempt.coerceAtMost(7)} de 7",
                    color = Color(0xFFB3C3D8),
                    fontSize = if (compact) 11 else 15,
                )
            }
            if (!reconnecting) {
                TvText(
                    text = "Cambia de canal y vuelve a intentarlo.",
                    color = Color(0xFFB3C3D8),
                    fontSize = if (compact) 10 else 14,
                )
            }
        }
    }
}

@Composable
fun PlaybackNotice(message: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xC0050B15))
            .padding(if (compact) 16.dp else 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines 5 caps long messages, and the outer padding keeps the text away from the edges.
        TvText(
            text = message,
            color = Color(0xFFE2EBF7),
            fontSize = if (compact) 13 else 18,
            maxLines = 5,
        )
    }
}
