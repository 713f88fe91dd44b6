/*
 * An axis-aligned rectangle of doubles with derived edges and centre, plus insetting, half-open
 * point containment and overlap tests.
 */
package com.ixlevo

data class RectDp(val x: Double, val y: Double, val w: Double, val h: Double) {
    val maxX get() = x + w
    val maxY get() = y + h
    val midX get() = x + w / 2
    val midY get() = y + h / 2

    /**
     * Each side moves in by dx or dy, so width shrinks by 2*dx, and large insets give negative
     * sizes.
     */
    fun inset(dx: Double, dy: Double) = RectDp(x + dx, y + dy, w - 2 * dx, h - 2 * dy)

    fun contains(px: Double, py: Double) = px >= x && px < maxX && py >= y && py < maxY

    // Null when the rectangles don't overlap with a positive width and height.
    fun intersect(other: RectDp): RectDp? {
        val left = maxOf(x, other.x)
        val top = maxOf(y, other.y)
        val right = minOf(maxX, other.maxX)
        val bottom = minOf(maxY, other.maxY)
        if (right <= left || bottom <= top) return null
        return RectDp(left, top, right - left, bottom - top)
    }

    fun intersectionArea(other: RectDp): Double {
        val dx = minOf(maxX, other.maxX) - maxOf(x, other.x)
        val dy = minOf(maxY, other.maxY) - maxOf(y, other.y)
        // Rectangles that only touch give 0.0 here, while intersect returns null for them.
        return if (dx < 0.0 || dy < 0.0) 0.0 else dx * dy
    }
}
