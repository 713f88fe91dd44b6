package com.ixlevo

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Geometry of one continuous (smoothed) rounded corner. [of] derives it from a
 * radius and a smoothing factor, clamped to the size of the shape.
 *
 * Everything here is pure math (no `android.*` deps), so it is unit-testable
 * under a plain JVM.
 */
data class ContinuousCorner(
    val r: Float,
    val p: Float,
    val a: Float,
    val b: Float,
    val c: Float,
    val d: Float,
    val alphaDeg: Float,
    val arcDeg: Float,
) {
    companion object {
        fun of(radius: Float, smoothing: Float, width: Float, height: Float): ContinuousCorner {
            val limit = min(width, height) / 2f
            val sm = smoothing.coerceIn(0f, 1f)
            val r: Float
            val s: Float
            when {
                // A radius above half the shorter side is clamped to that half, and smoothing is
                // dropped.
                radius > limit -> {
                    r = limit; s = 0f
                }
                (1f + sm) * radius > limit -> {
                    // Smoothing shrinks so the corner extent (1 + s) * r exactly fills the limit.
                    // Radius 40, limit 50, smoothing 0.5 gives s = 0.25 and p = 50.
                    r = radius; s = max(0f, limit / radius - 1f)
                }
                else -> {
                    r = radius; s = sm
                }
            }
            val p = (1f + s) * r
            // s = 0 leaves a plain 90° arc; s = 1 leaves no arc, only curves.
            val arcMeasure = 90f * (1f - s)
            val angle = arcMeasure / 2f
            val arcSectionLength = (sin(Math.toRadians(angle.toDouble())) * r.toDouble() * sqrt(2.0)).toFloat()
            val angleAlpha = (90f - arcMeasure) / 2f
            val p3ToP4 = (r * tan(Math.toRadians((angleAlpha / 2f).toDouble()))).toFloat()
            val arcSectionX = (p3ToP4 * cos(Math.toRadians((s * 45f).toDouble()))).toFloat()
            val arcSectionY = (arcSectionX * tan(Math.toRadians((s * 45f).toDouble()))).toFloat()
            // The extent left after the arc and its x/y parts is split in thirds; a takes two, b
            // one.
            val handleOffset = (p - arcSectionLength - arcSectionX - arcSectionY) / 3f
            return ContinuousCorner(r, p, 2f * handleOffset, handleOffset, arcSectionX, arcSectionY, angleAlpha, arcMeasure)
        }
    }
}
