package com.ixlevo

/**
 * Where a drag at [position] released at [velocity] (px/s) comes to rest under a scroll view's
 * normal deceleration (rate 0.998 per millisecond).
 */
fun fgProjectedEnd(position: Float, velocity: Float): Float {
    val rate = 0.998f
    return position + velocity / 1000f * rate / (1f - rate)
}
