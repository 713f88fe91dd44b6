package com.ixlevo

/** Where one bar sits: position and size. */
data class LaneFrame(
    public val x: Float,
    public val y: Float,
    public val w: Float,
    public val h: Float,
) {
    public val bottom: Float get() = y + h
    /**
     * For y = 10 and h = 40 this gives 30.
     */
    public val midY: Float get() = y + h / 2
}
