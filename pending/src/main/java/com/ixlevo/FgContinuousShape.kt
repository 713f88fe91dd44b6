package com.ixlevo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Shape with continuous (smoothed) corners, applied only to the given logical corners.
 * A non-positive radius or an empty corner set yields a plain rectangle.
 */
class FgContinuousShape(
    val radius: Dp,
    val smoothing: Float = 0.6f,
    val corners: Set<FgCorner> = FgCorner.All,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Radius stays in Dp on the shape and becomes pixels only here, so the same shape scales
        // with density.
        val r = with(density) { radius.toPx() }
        if (r <= 0f || corners.isEmpty()) return Outline.Rectangle(Rect(Offset.Zero, size))
        return Outline.Generic(
            continuousPath(size.width, size.height, r, smoothing, physicalCorners(layoutDirection))
        )
    }

    // Logical -> physical corners, flipping start/end for RTL.
    private fun physicalCorners(dir: LayoutDirection): BooleanArray {
        // In RTL the start side is physically on the right, so each start corner trades places
        // with its end corner.
        val rtl = dir == LayoutDirection.Rtl
        val topStart = FgCorner.TopStart in corners
        val topEnd = FgCorner.TopEnd in corners
        val bottomEnd = FgCorner.BottomEnd in corners
        val bottomStart = FgCorner.BottomStart in corners
        return if (rtl) {
            // physical: TL TR BR BL
            booleanArrayOf(topEnd, topStart, bottomStart, bottomEnd)
        } else {
            // In LTR, start is left, so the logical order already matches TL TR BR BL.
            booleanArrayOf(topStart, topEnd, bottomEnd, bottomStart)
        }
    }

    /**
     * Shapes with the same radius, smoothing and corners compare equal, even when they are
     * separate instances.
     */
    override fun equals(other: Any?) =
        other is FgContinuousShape && other.radius == radius &&
            other.smoothing == smoothing && other.corners == corners

    /**
     * Built from the same three fields as equals, so equal shapes always hash alike.
     */
    override fun hashCode() = (radius.hashCode() * 31 + smoothing.hashCode()) * 31 + corners.hashCode()

    override fun toString() = "FgContinuousShape(radius=$radius, smoothing=$smoothing, corners=$corners)"
}
