/*
 * Draws a five-star rating row followed by a text label, and a compact bordered panel around it.
 * OfficialRating gets a nullable numeric value and a display label from RatingPresentation for the
 * raw string, paints each star on its own Canvas with a fill proportional to the value, then
 * places the label after the stars. OfficialScorePanel only adds a rounded background, border and
 * padding around the compact form, which shrinks spacing and font, sizes stars from the available
 * width and centres the row.
 */
package com.obteto.androidtv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun OfficialRating(
    raw: String,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val value = RatingPresentation.value(raw)
    val label = RatingPresentation.label(raw)
    BoxWithConstraints(
        modifier = modifier.semantics(mergeDescendants = true) {
            // mergeDescendants makes stars and label read as one accessibility node; a null value
            // gives "Sin valoración" even if the label has text.
            contentDescription = if (value == null) "Sin valoración" else "Valoración: $label"
        },
    ) {
        // BoxWithConstraints supplies maxWidth, so compact stars are sized from the width actually
        // available, in dp.
        val starSize = if (compact) RatingPresentation.compactStarSize(maxWidth.value).dp else 22.dp
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (compact) Arrangement.Center else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 5.dp), verticalAlignment = Alignment.Top) {
                repeat(5) { index ->
                    Canvas(Modifier.size(starSize)) {
                        // Five-pointed star: alternating outer and inner vertices.
                        val points = Path().apply {
                            for (i in 0 until 10) {
                                // Steps are 36 degrees, and the -π/2 offset puts vertex 0 straight
                                // up, since y grows downward.
                                val angle = Math.PI * i / 5.0 - Math.PI / 2.0
                                // Even vertices are outer tips (0.46 of the shorter side) and odd
                                // ones are inner notches (0.21), so the star stays inside its
                                // square canvas.
                                val radius = size.minDimension * if (i % 2 == 0) 0.46f else 0.21f
                                val x = size.width / 2f + cos(angle).toFloat() * radius
                                val y = size.height / 2f + sin(angle).toFloat() * radius
                                if (i == 0) moveTo(x, y) else lineTo(x, y)
                            }
                            close()
                        }
                        // Dark base first, so unfilled parts of a star stay visible.
                        drawPath(points, Color(0xAA07101F))
                        // Fraction of this star covered by the rating (0..10 scale, two points per star).
                        val fill = ((value ?: 0.0) / 2.0 - index).coerceIn(0.0, 1.0).toFloat()
                        // Clipping to the left fraction of the width gives the partial fill
                        // without building a second shape.
                        withTransform({ clipRect(right = size.width * fill) }) {
                            drawPath(points, Color(0xFFC8F431))
                        }
                        // The outline is drawn last so the fill never covers it.
                        drawPath(points, Color(0xFF21D9EC), style = Stroke(width = 1.dp.toPx()))
                    }
                }
            }
            Spacer(Modifier.width(if (compact) 4.dp else 8.dp))
            // Single line without wrapping, so a long label can't push the row taller.
            BasicText(
                text = label,
                style = TextStyle(
                    color = Color(0xFFE9F1FC),
                    fontSize = if (compact) 8.sp else 12.sp,
                ),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun OfficialScorePanel(
    raw: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0x99071123))
            .border(1.dp, Color(0x887CC5DE), RoundedCornerShape(6.dp))
            .padding(horizontal = 4.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Full width lets the compact row's centred arrangement centre the stars and label inside
        // the panel.
        OfficialRating(raw, compact = true, modifier = Modifier.fillMaxWidth())
    }
}
