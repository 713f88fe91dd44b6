package com.ixlevo

/**
 * One item on the plan canvas. The canvas is a flat sequence of slots.
 */
sealed class PlanSlot {
    /** The header above the band. */
    data object BandHeader : PlanSlot()

    /** A band pill. */
    data object BandPill : PlanSlot()

    /** The button beneath the band. */
    data object BandButton : PlanSlot()

    /** The strip for the lane at [at]. */
    data class LaneStrip(val at: Int) : PlanSlot()

    /** The time list for the lane at [at]. */
    data class LaneList(val at: Int) : PlanSlot()

    /** The footer line under the last bar. */
    data object Footer : PlanSlot()

    /**
     * An hour mark at [minute] on the canvas.
     */
    data class HourMark(val minute: Int) : PlanSlot()
    /**
     * A gap mark that carries only its start minute, [from].
     */
    data class GapMark(val from: Int) : PlanSlot()

    /** The now line at [minute]. */
    data class NowLine(val minute: Int) : PlanSlot()

    /** One bar from [start] to [end] in [lane] of [lanes]; [growLimit] optionally caps its growth. */
    data class Bar(
        val start: Int,
        val end: Int,
        val lane: Int,
        val lanes: Int,
        val growLimit: Int? = null,
    ) : PlanSlot()
}
