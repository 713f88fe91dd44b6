package com.ixlevo

// On-screen position in logical dp.
data class ScreenPointDp(val x: Double, val y: Double) {
    /**
     * For example, 300 px at density 2.0 gives 150.0 dp. A zero density yields infinite or NaN
     * values.
     */
    companion object {
        /** Converts pixel coordinates to dp using the screen density. */
        fun fromPixels(x: Float, y: Float, density: Float) =
            ScreenPointDp(x / density.toDouble(), y / density.toDouble())
    }
}
