package com.ixlevo

/**
 * Hours and Gap carry the same bounds; only their type tells them apart.
 */
sealed class AxisSegment {
    /** A run of hours, from [from] to [to]. */
    data class Hours(val from: Int, val to: Int): AxisSegment()

    /** A gap in the axis, from [from] to [to]. */
    data class Gap(val from: Int, val to: Int): AxisSegment()
}
