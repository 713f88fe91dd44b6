package com.ixlevo

import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * Picks the most complete of three arrangements that fits the width: the one-line child alone,
 * two children side by side on a shared first baseline, or two children stacked.
 */
internal class SecondLinePolicy(
    val venueIdeal: Dp,
) : MeasurePolicy {
    // Children, in this fixed order: 0 the one-line form; 1 (lead) and 2 (trail) the side-by-side pair;
    // 3 and 4 the stacked pair.
    private fun step(scope: IntrinsicMeasureScope, measurables: List<IntrinsicMeasurable>, width: Int): Int {
        val oneLine = measurables[0]
        val trail = measurables[2]
        if (oneLine.maxIntrinsicWidth(Constraints.Infinity) <= width) return 0
        // The lead child needs at least venueIdeal beside the trail child's full width.
        val ideal = with(scope) { venueIdeal.roundToPx() }
        // With venueIdeal rounding to 96 px and a 150 px trail, width 246 fits side by side and
        // 245 stacks.
        return if (ideal + trail.maxIntrinsicWidth(Constraints.Infinity) <= width) 1 else 2
    }

    /**
     * Expects at least five children in the order step describes.
     */
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val width = constraints.maxWidth
        when (step(this, measurables, width)) {
            0 -> { // one line
                val oneLineP = measurables[0].measure(Constraints(maxWidth = width))
                return layout(oneLineP.width, oneLineP.height) {
                    oneLineP.place(0, 0)
                }
            }
            1 -> { // trail measured first; lead gets the rest, both aligned on the first baseline
                val trailP = measurables[2].measure(Constraints(maxWidth = width))
                // Clamped at zero because Constraints rejects a negative maxWidth. For example,
                // width 300 and a 120 px trail leave the lead at most 180 px.
                val leadP = measurables[1].measure(Constraints(maxWidth = maxOf(width - trailP.width, 0)))
                // Both children align on the lower first baseline. With a lead baseline of 14 and
                // a trail baseline of 20, the lead is placed 6 px down and the trail at 0.
                val baseline = maxOf(leadP[FirstBaseline], trailP[FirstBaseline])
                val height = maxOf(
                    baseline - leadP[FirstBaseline] + leadP.height,
                    baseline - trailP[FirstBaseline] + trailP.height,
                )
                return layout(trailP.width + leadP.width, height) {
                    leadP.place(0, baseline - leadP[FirstBaseline])
                    trailP.place(leadP.width, baseline - trailP[FirstBaseline])
                }
            }
            else -> { // stacked
                val topP = measurables[3].measure(Constraints(maxWidth = width))
                val bottomP = measurables[4].measure(Constraints(maxWidth = width))
                return layout(maxOf(topP.width, bottomP.width), topP.height + bottomP.height) {
                    topP.place(0, 0)
                    bottomP.place(0, topP.height)
                }
            }
        }
    }

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int {
        // Uses the same step as measure, so the reported height belongs to the arrangement measure
        // would pick at this width.
        when (step(this, measurables, width)) {
            0 -> return measurables[0].maxIntrinsicHeight(width)
            1 -> return maxOf(
                measurables[1].maxIntrinsicHeight(maxOf(width - measurables[2].maxIntrinsicWidth(Constraints.Infinity), 0)),
                measurables[2].maxIntrinsicHeight(width),
            )
            else -> return measurables[3].maxIntrinsicHeight(width) + measurables[4].maxIntrinsicHeight(width)
        }
    }

    override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int {
        // Each arrangement's height is fixed once the width is, so min and max height are equal.
        return maxIntrinsicHeight(measurables, width)
    }

    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int {
        return super.minIntrinsicWidth(measurables, height)
    }

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int {
        return measurables[0].maxIntrinsicWidth(height)
    }
}
