package com.ixlevo

import kotlin.math.max
import kotlin.math.min

/**
 * Horizontal layout of the painted band: the reserved widget stack starting at [todayX], and the
 * free canvas between [leading] and [trailing].
 */
data class PaintLayout(
    val todayX: Float,
    val stackWidth: Float,
    val leading: Float,
    val trailing: Float,
    val shortcutWidth: Float,
) {
    /** Start of the reserved band. */
    val occupiedStart: Float get() = todayX

    /** End of the reserved band: `todayX + shortcutWidth` plus the non-negative stack width. */
    val occupiedEnd: Float get() = todayX + shortcutWidth + max(stackWidth, 0f)

    /** Cut position: 5 past the reserved band, never before [leading]. */
    val dateCut: Float get() = max(occupiedEnd + 5f, leading)

    /**
     * The free canvas spans: `[leading, trailing]` (clamped to `[0, width]`) minus the reserved
     * band widened by 5 on each side. Empty spans are dropped.
     */
    fun visibleRanges(width: Float): List<ClosedFloatingPointRange<Float>> {
        // Left edge is clamped into [0, width]. A negative width counts as 0.
        val left = min(max(leading, 0f), max(width, 0f))
        // Right is never below left, so `left..right` is never inverted.
        val right = min(max(trailing, left), max(width, 0f))
        // The gap is clamped into [left, right]. A reserved band lying outside the canvas
        // collapses to an empty span, which the filter then drops.
        val gapStart = min(max(occupiedStart - 5f, left), right)
        val gapEnd = min(max(occupiedEnd + 5f, left), right)
        // Example: width 400, leading 20, trailing 380, todayX 100, shortcut 30, stack 50 gives
        // [20,95] and [185,380]. The strict `>` also drops zero-length spans.
        return listOf(left..gapStart, gapEnd..right).filter { it.endInclusive > it.start }
    }

    /** Whether [minX, maxX] overlaps some visible free range. */
    fun admits(minX: Float, maxX: Float, width: Float): Boolean =
        visibleRanges(width).any { min(maxX, it.endInclusive) > max(minX, it.start) }

    /** Whether [x] lies in some visible free range. */
    fun contains(x: Float, width: Float): Boolean =
        visibleRanges(width).any { x >= it.start && x <= it.endInclusive }

    /** How far past [minX] the date cut reaches, clamped to `[0, bodyWidth]`. */
    fun cutReach(minX: Float, bodyWidth: Float): Float =
        (dateCut - minX).coerceIn(0f, bodyWidth)

    companion object {
        /** Linear interpolation of every field between [a] and [b]. */
        fun lerp(a: PaintLayout, b: PaintLayout, t: Float): PaintLayout =
            PaintLayout(
                a.todayX + (b.todayX - a.todayX) * t,
                a.stackWidth + (b.stackWidth - a.stackWidth) * t,
                a.leading + (b.leading - a.leading) * t,
                a.trailing + (b.trailing - a.trailing) * t,
                a.shortcutWidth + (b.shortcutWidth - a.shortcutWidth) * t,
            )
    }
}
