/*
 * Holds the map's grid heading and a fixed two-point run, with heading arithmetic and the geometry
 * that tests whether that run shows in a rotated frame. showsFulton projects both run ends through
 * MapCamera, rotates them about the frame centre by the heading, then passes the segment to
 * segmentMeetsBox.
 */
package com.ixlevo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object MapNorth {
    const val GRID_HEADING = 318.6221926483163

    const val RUN_NORTH_LAT = 36.743062

    const val RUN_NORTH_LON = -119.800188

    const val RUN_SOUTH_LAT = 36.728595

    const val RUN_SOUTH_LON = -119.784288

    /**
     * Wraps any finite heading into [0, 360), so -30 gives 330; NaN or infinity gives 0, and
     * adding 0.0 turns -0.0 into 0.0.
     */
    fun normalized(h: Double): Double {
        if (!h.isFinite()) return 0.0
        val m = h % 360.0
        return if (m < 0.0) m + 360.0 else m + 0.0
    }

    fun angularDistance(a: Double, b: Double): Double {
        val diff = kotlin.math.abs(normalized(a) - normalized(b))
        // Takes the shorter way round: 350 and 10 differ by 340, so the result is 20.
        return minOf(diff, 360 - diff)
    }

    fun indicatorRotation(bearing: Double): Double {
        // Negates the bearing and maps it into (-180, 180], so bearing 90 gives 270 and then -90.
        val n = normalized(-bearing)
        return if (n > 180.0) n - 360.0 else n
    }

    /** Slab test of segment A→B against a box centered at the origin with half extents halfW, halfH. */
    fun segmentMeetsBox(ax: Double, ay: Double, bx: Double, by: Double, halfW: Double, halfH: Double): Boolean {
        if (!(halfW > 0.0 && halfH > 0.0)) return false
        val dx = bx - ax
        val dy = by - ay
        // lo and hi bound the part of the segment, as fractions from A (0) to B (1), that is still
        // inside every edge checked so far.
        var lo = 0.0
        var hi = 1.0
        for ((p, q) in listOf(
            -dx to ax + halfW,   // box.minX <= x
            dx to halfW - ax,    // x <= box.maxX
            -dy to ay + halfH,   // box.minY <= y
            dy to halfH - ay,    // y <= box.maxY
        )) {
            // A zero p means the segment runs parallel to this edge, so it is either wholly
            // outside it or gets no bound from it.
            if (p == 0.0) {
                if (q < 0.0) return false
                continue
            }
            val t = q / p
            if (p < 0.0) {
                if (t > hi) return false
                lo = max(lo, t)
            } else {
                if (t < lo) return false
                hi = min(hi, t)
            }
        }
        return lo <= hi
    }

    private val runA: Pair<Double, Double> get() = MapCamera.mercatorX(RUN_NORTH_LON) to MapCamera.mercatorY(RUN_NORTH_LAT)

    private val runB: Pair<Double, Double> get() = MapCamera.mercatorX(RUN_SOUTH_LON) to MapCamera.mercatorY(RUN_SOUTH_LAT)

    fun nearestPointOnRun(px: Double, py: Double): Pair<Double, Double> {
        val (ax, ay) = runA
        val (bx, by) = runB
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // Coincident ends give no direction, so the first end is returned.
        if (!(len2 > 0.0)) return ax to ay
        // Projects the point onto the line and clamps t so the answer stays between the two ends.
        val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        return (ax + t * dx) to (ay + t * dy)
    }

    /** Whether any part of the run lies inside the frame when the map is turned to this heading. */
    fun showsFulton(frame: RectMerc, heading: Double): Boolean {
        if (!(frame.w > 0 && frame.h > 0)) return false
        val a = normalized(heading) * PI / 180
        val cos = cos(a); val sin = sin(a)
        fun turned(p: Pair<Double, Double>): Pair<Double, Double> {
            val dx = p.first - frame.midX; val dy = p.second - frame.midY
            return (dx * cos + dy * sin) to (-dx * sin + dy * cos)
        }
        val (ax, ay) = turned(runA)
        val (bx, by) = turned(runB)
        // Points are relative to the frame center, so the frame is a box around the origin.
        return segmentMeetsBox(ax, ay, bx, by, frame.w / 2, frame.h / 2)
    }

    /** Web Mercator inverse. */
    fun latLonOf(x: Double, y: Double): Pair<Double, Double> {
        // Expects x and y scaled to 0..1; x = 0.5, y = 0.5 gives latitude 0 and longitude 0.
        val lat = Math.atan(Math.sinh((1 - 2 * y) * PI)) * 180.0 / PI
        val lon = x * 360.0 - 180.0
        return lat to lon
    }
}
