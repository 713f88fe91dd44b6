package com.ixlevo

/**
 * Everything one frame of the board needs: the continuing and all-day listings, where every bar
 * belongs, and the axis it is all measured against.
 */
data class LanesPlan(
    public val continuing: List<ListingSlot>,
    public val allDay: List<ListingSlot>,
    public val bars: List<LaneBar>,
    public val segments: List<AxisSegment>,
    /** The marker rows for bars that got no lane, kept apart from [segments]. */
    public val overflow: List<LaneOverflow> = emptyList(),
) {
    /**
     * Keeps the gaps in the same order as segments.
     */
    public val foldedGaps: List<AxisSegment.Gap>
        get() = segments.filterIsInstance<AxisSegment.Gap>()

    // Whether the minute falls inside one of the axis's hour segments.
    public fun axisShows(minute: Int): Boolean =
        segments.any { it is AxisSegment.Hours && minute in it.from..it.to }

    /**
     * Exact title match; returns the earliest such bar, or null when none matches.
     */
    public fun bar(titled: String): LaneBar? = bars.firstOrNull { it.event.title == titled }
}
