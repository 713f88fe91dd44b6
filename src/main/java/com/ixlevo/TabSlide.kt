package com.ixlevo

import kotlin.math.abs

/**
 * Maps a finger sliding across the tab bar to the tab under it.
 */
object TabSlide {
    /** dp past a tab boundary before the selection switches to the neighbouring tab. */
    const val HYSTERESIS_DP = 4f

    /** Touch slop, in dp. */
    const val SLOP_DP = 10f

    /** dp a touch may stray outside the bar, per axis, and still count. */
    const val TOLERANCE_X_DP = 10f
    const val TOLERANCE_Y_DP = 24f

    /** Arming delay, in ms. */
    const val ARM_MS = 350L

    /**
     * Index of the tab under (`x`, `y`), or null when there are no tabs, the bar has no width,
     * or the touch lies outside the bar widened by `tolX` and `tolY`. A touch within
     * `hysteresis` of the boundary next to `previous` keeps `previous`.
     */
    fun candidate(
        x: Float, y: Float, width: Float, height: Float, count: Int, previous: Int?,
        hysteresis: Float = HYSTERESIS_DP,
        tolX: Float = TOLERANCE_X_DP, tolY: Float = TOLERANCE_Y_DP,
    ): Int? {
        if (count <= 0 || width <= 0f) return null

        if (x < -tolX || x > width + tolX || y < -tolY || y > height + tolY) return null

        val tile = width / count
        // Clamping maps touches in the side tolerance to the end tabs. With width 300 and 3 tabs,
        // x = 305 gives 2, not 3.
        val lane = (x / tile).toInt().coerceIn(0, count - 1)
        val held = previous
        // A held index outside the current range is ignored, and the raw lane wins.
        if (held == null || held == lane || held !in 0 until count) return lane

        // The edge between the held tab and the side the finger moved toward.
        val boundary = if (lane > held) held + 1 else held
        // Example with width 300, 3 tabs, held 0 and x = 102: lane is 1 and the boundary is at
        // 100. That is within 4, so 0 stays.
        return if (abs(x - boundary * tile) <= hysteresis) held else lane
    }
}
