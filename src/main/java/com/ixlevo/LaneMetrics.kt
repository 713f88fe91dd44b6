package com.ixlevo

/** The values the lane board is drawn with. */
object LaneMetrics {
    /**
     * Taken off both sides of every column: width 352 over 2 columns gives (352 - 52) / 2 - 2 * 2
     * = 146.
     */
    public const val BAR_INSET: Float = 2f
    public const val FLOW: Float = 6f
    public const val GAP: Float = 36f
    public const val AXIS_GAP: Float = 12f
    public const val GUTTER: Float = 52f
    public const val HOUR: Float = 54f
    public const val MIN_BAR: Float = 44f
    public const val BAND_BOTTOM: Float = 10f
    public const val HEADER_GAP: Float = 8f
    public const val LIST_SPACING: Float = 6f

    // The width of one column out of [listWidth], after the gutter and the insets on both sides.
    public fun barWidth(listWidth: Float, columns: Int): Float =
        (((listWidth - GUTTER).coerceAtLeast(1f) / columns.coerceAtLeast(1)) - BAR_INSET * 2)
            .coerceAtLeast(1f)
}
