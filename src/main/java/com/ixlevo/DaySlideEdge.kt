package com.ixlevo

import kotlin.math.max
import kotlin.math.min

/**
 * Horizontal edge-slide state for one drag attempt. Inside an edge zone a direction is reported
 * only once the finger has travelled back far enough from its farthest point the other way, and
 * cancellation reports no direction regardless of geometry.
 */
internal class DaySlideEdge(startX: Float) {
    var leastX = startX
        private set
    var mostX = startX
        private set

    fun direction(
        x: Float,
        width: Float,
        cancelled: Boolean,
    ): Int {
        // Extremes are tracked even on cancelled calls, so travel is always measured against the
        // whole drag so far.
        leastX = min(leastX, x)
        mostX = max(mostX, x)
        if (cancelled) return 0
        return when {
            // The left zone needs x below 28 and at least 12 back from the farthest right point.
            // For example, mostX 40 and x 27 give -1.
            x < ZONE && x <= mostX - TRAVEL -> -1
            x > width - ZONE && x >= leastX + TRAVEL -> 1
            else -> 0
        }
    }

    companion object {
        const val ZONE = 28f
        const val TRAVEL = 12f
    }
}
