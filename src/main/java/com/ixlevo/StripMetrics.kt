package com.ixlevo

/**
 * Dimensions of the day strip, in dp, at the standard and the accessibility size.
 */
data class StripMetrics(
    val tile: Float,
    val height: Float,
    val today: Float,
    val todayHeight: Float,
    val barHeight: Float,
) {
    // A tile and the spacing after it.
    val pitch: Float get() = tile + SPACING

    // Today's slot is this much wider than the rest.
    val slotExtra: Float get() = today + 9f - tile

    /**
     * The same formula holds at both sizes. Standard gives 76 + 8 + 56 = 140 dp and Accessibility
     * gives 104 + 8 + 56 = 168 dp.
     */
    val trailingRoom: Float get() = today + 8f + 56f

    /**
     * This is fixed at 4.5 dp for both sizes and does not scale with the tile.
     */
    val pastInset: Float get() = 4.5f

    companion object {
        const val MAX_BARS = 14

        const val CLEARANCE = 5f
        const val SPACING = 6f
        const val BAR_WIDTH = 2f
        const val BAR_PITCH = 4f   // Centre to centre.
        /**
         * Free space between neighbouring bars is 4 − 2 = 2 dp.
         */
        const val BAR_GAP = BAR_PITCH - BAR_WIDTH

        val standard = StripMetrics(
            tile = 52f,
            height = 72f,
            today = 76f,
            todayHeight = 44f,
            barHeight = 28f,
        )

        val accessibility = StripMetrics(
            tile = 92f,
            height = 112f,
            today = 104f,
            todayHeight = 56f,
            barHeight = 36f,
        )
    }
}
