/*
 * Turns a drag's horizontal translation into a target index inside range: every 24 units is one
 * step, edge repeats add autoSteps, and each change recomputes target clamped to the range.
 */
package com.ixlevo

internal class DaySlideSelection(
    val origin: Int,
    val range: IntRange,
) {
    var step = 0
        private set
    var autoSteps = 0
        private set
    var target = origin.coerceIn(range.first, range.last)
        private set

    fun update(translation: Float) {
        var next = (translation / 24f).toInt()
        // Hold the current step until the drag moves a little past its boundary.
        if (step > 0 && next < step && translation >= step * 24f - 4f) next = step
        if (step < 0 && next > step && translation <= step * 24f + 4f) next = step
        step = next
        resolve()
    }

    fun repeatEdge(direction: Int) {
        // Clamped so origin + step + autoSteps stays in range; e.g. origin 5, step 2, range 0..9
        // limits autoSteps to -7..2.
        autoSteps = (autoSteps + direction).coerceIn(
            range.first - origin - step,
            range.last - origin - step,
        )
        resolve()
    }

    private fun resolve() {
        target = (origin + step + autoSteps).coerceIn(range.first, range.last)
    }
}
