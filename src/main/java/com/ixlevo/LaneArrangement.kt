package com.ixlevo

/**
 * The lane layout: [frames] for the lanes, [height] for the whole thing, and [axisTop], where
 * the axis starts.
 */
data class LaneArrangement(
    public val frames: List<LaneFrame?>,
    public val height: Float,
    public val axisTop: Float,
)
