package com.ixlevo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.atan2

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

/**
 * The outline of a [width] x [height] box whose corners flagged in [corners] (physical order TL, TR,
 * BR, BL) are continuous corners from [ContinuousCorner.of]; the other corners stay square. Each
 * corner runs clockwise: a cubic from the edge, the circular arc, and a mirrored cubic to the next
 * edge.
 */
internal fun continuousPath(width: Float, height: Float, radius: Float, smoothing: Float, corners: BooleanArray): Path {
    val k = ContinuousCorner.of(radius, smoothing, width, height)
    // Corner point, then the unit direction along the edge that arrives at it and the one that
    // leaves it, going clockwise.
    val frames = arrayOf(
        floatArrayOf(0f, 0f, 0f, -1f, 1f, 0f),
        floatArrayOf(width, 0f, 1f, 0f, 0f, 1f),
        floatArrayOf(width, height, 0f, 1f, -1f, 0f),
        floatArrayOf(0f, height, -1f, 0f, 0f, -1f),
    )
    val path = Path()
    // The point [back] before the corner along the arriving edge, moved [along] the leaving edge.
    fun x(f: FloatArray, back: Float, along: Float) = f[0] - back * f[2] + along * f[4]
    fun y(f: FloatArray, back: Float, along: Float) = f[1] - back * f[3] + along * f[5]
    val abc = k.a + k.b + k.c
    // The path starts where the top-left corner ends on the top edge.
    val first = frames[0]
    if (corners[0]) path.moveTo(x(first, 0f, k.p), y(first, 0f, k.p)) else path.moveTo(0f, 0f)
    for (i in 1..4) {
        val f = frames[i % 4]
        if (!corners[i % 4]) {
            path.lineTo(f[0], f[1])
            continue
        }
        path.lineTo(x(f, k.p, 0f), y(f, k.p, 0f))
        path.cubicTo(
            x(f, k.p - k.a, 0f), y(f, k.p - k.a, 0f),
            x(f, k.p - k.a - k.b, 0f), y(f, k.p - k.a - k.b, 0f),
            x(f, k.p - abc, k.d), y(f, k.p - abc, k.d),
        )
        val cx = x(f, k.r, k.r)
        val cy = y(f, k.r, k.r)
        val start = Math.toDegrees(
            atan2((y(f, k.p - abc, k.d) - cy).toDouble(), (x(f, k.p - abc, k.d) - cx).toDouble())
        ).toFloat()
        path.arcTo(Rect(cx - k.r, cy - k.r, cx + k.r, cy + k.r), start, k.arcDeg, false)
        path.cubicTo(
            x(f, 0f, k.p - k.a - k.b), y(f, 0f, k.p - k.a - k.b),
            x(f, 0f, k.p - k.a), y(f, 0f, k.p - k.a),
            x(f, 0f, k.p), y(f, 0f, k.p),
        )
    }
    path.close()
    return path
}
