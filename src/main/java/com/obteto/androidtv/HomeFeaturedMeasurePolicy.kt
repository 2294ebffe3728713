/*
 * Lays out a featured panel. The logo, the title and, unless compact, a programme label are
 * measured with only a width limit. The last child is then given a fixed height, clamped to the
 * space left below the title. Children are taken by position: logo first, title second, the
 * programme label third (not measured when compact), and the body always last. The body is centred
 * vertically in its area, and the label is placed only if it fits beside the logo.
 */
package com.obteto.androidtv

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Stacks the header rows at the top and sizes the last child to the height left below them. */
internal class HomeFeaturedMeasurePolicy(
    private val compact: Boolean,
    private val frameInset: Dp,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val maxWidth = constraints.maxWidth
        val maxHeight = constraints.maxHeight
        val looseConstraints = Constraints(maxWidth = maxWidth)
        val logoPlaceable = measurables[0].measure(looseConstraints)
        val titlePlaceable = measurables[1].measure(looseConstraints)
        val programmePlaceable = if (compact) null else measurables[2].measure(looseConstraints)

        // Compact layouts reserve two 5dp gaps; full layouts reserve three 12dp gaps.
        val gaps = if (compact) 5.dp.roundToPx() * 2 else 12.dp.roundToPx() * 3
        // At density 1 with maxHeight 500, inset 10, logo 40, title 30 and label 20 (not compact):
        // 20+500−8−40−30−20−36 = 386.
        val desiredHeight = frameInset.roundToPx() * 2 + maxHeight - 4.dp.roundToPx() * 2 -
            logoPlaceable.height - titlePlaceable.height - (programmePlaceable?.height ?: 0) - gaps
        val top = 4.dp.roundToPx()
        val titleY = logoPlaceable.height + top + 2.dp.roundToPx()
        val bodyTop = titlePlaceable.height + titleY + 2.dp.roundToPx()
        // Floored at 0 so a short container never yields a negative fixed height. With the example
        // above, titleY is 46, bodyTop is 78 and bodyHeight is 500−78−4 = 418.
        val bodyHeight = (maxHeight - bodyTop - 4.dp.roundToPx()).coerceAtLeast(0)
        // Clamped into the body area; 386 fits within 418, so it is used unchanged.
        val statusHeight = desiredHeight.coerceIn(0, bodyHeight)
        val statusPlaceable = measurables.last().measure(Constraints.fixed(maxWidth, statusHeight))

        return layout(maxWidth, maxHeight) {
            logoPlaceable.placeRelative(0, top)
            titlePlaceable.placeRelative(0, titleY)
            // The programme label sits right-aligned on the logo row, only when both fit side by side.
            if (programmePlaceable != null &&
                logoPlaceable.width + programmePlaceable.width + 8.dp.roundToPx() <= maxWidth
            ) {
                programmePlaceable.placeRelative(maxWidth - programmePlaceable.width, top)
            }
            // Centres the body inside its area: in the example, 78 + (418−386)/2 = 94.
            statusPlaceable.placeRelative(0, bodyTop + (bodyHeight - statusPlaceable.height) / 2)
        }
    }
}
