/*
 * Converts latitude and longitude to normalized Web Mercator coordinates and back, then uses them
 * to place locations on screen and to pick a camera that frames a set of locations. project and
 * fit use the same scale, 2^zoom times worldSizeDp.
 */
package com.ixlevo

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

object MapCamera {
    val fresnoDefault = CameraTarget(36.7468, -119.7726, 11.0)
    private val fresnoLatitudes = 36.55..37.05
    private val fresnoLongitudes = -120.10..-119.45

    /**
     * Longitude -180 maps to 0 and 180 to 1; for example, -119.7726 gives about 0.1673.
     */
    fun mercatorX(longitude: Double): Double = ((longitude + 180.0) / 360.0)

    // Web Mercator y in [0, 1], latitude clamped to the projection's limits.
    fun mercatorY(latitude: Double): Double {
        // At ±90 degrees tan would be infinite or zero and ln would diverge, so latitude is
        // clamped.
        val safeLatitude = latitude.coerceIn(-85.05112878, 85.05112878)
        val radians = safeLatitude * PI / 180.0
        // Y grows southward: the equator gives 0.5, and northern latitudes give smaller values.
        return (1.0 - ln(tan(radians / 2 + PI / 4)) / PI) / 2.0
    }

    private fun longitudeOf(x: Double): Double = x * 360.0 - 180.0

    /**
     * Inverse of mercatorY, so latitudeOf(mercatorY(l)) returns l for any latitude inside the
     * clamp range.
     */
    private fun latitudeOf(y: Double): Double {
        val value = (1 - 2 * y) * PI
        return atan(sinh(value)) * 180.0 / PI
    }

    fun project(id: MapLocationID, camera: CameraTarget, widthDp: Double, heightDp: Double): ScreenPointDp {
        // At zoom 0 the whole world spans 512 dp, and each zoom step doubles it.
        val scale = 2.0.pow(camera.zoom) * worldSizeDp
        return ScreenPointDp(
            widthDp / 2 + (mercatorX(id.longitude) - mercatorX(camera.longitude)) * scale,
            heightDp / 2 + (mercatorY(id.latitude) - mercatorY(camera.latitude)) * scale,
        )
    }

    fun fit(ids: List<MapLocationID>, widthDp: Double, heightDp: Double, paddingDp: Double = 48.0): CameraTarget {
        // Ids inside fresnoLatitudes and fresnoLongitudes are preferred, falling back to all ids;
        // empty input or a non-positive viewport returns fresnoDefault.
        val fresnoIds = ids.filter(::isInFresnoArea)
        val selection = fresnoIds.ifEmpty { ids }
        if (selection.isEmpty() || widthDp <= 0.0 || heightDp <= 0.0) return fresnoDefault

        val xRange = selection.map { mercatorX(it.longitude) }
        val yRange = selection.map { mercatorY(it.latitude) }
        val left = xRange.min()
        val right = xRange.max()
        val top = yRange.min()
        val bottom = yRange.max()
        // Padding larger than half the viewport leaves 1 dp, so log2 stays finite.
        val availableWidth = max(1.0, widthDp - 2.0 * paddingDp)
        val availableHeight = max(1.0, heightDp - 2.0 * paddingDp)
        // A zero span, such as a single point, yields maxFitZoom; for example, a span of 0.01 with
        // 416 dp available gives log2(416 / 5.12), about 6.34.
        val zoomWidth = if (right > left) log2(availableWidth / ((right - left) * worldSizeDp)) else maxFitZoom
        val zoomHeight = if (bottom > top) log2(availableHeight / ((bottom - top) * worldSizeDp)) else maxFitZoom
        // The tighter axis wins, capped at 15 and never below 0.
        val zoom = min(maxFitZoom, min(zoomWidth, zoomHeight)).coerceAtLeast(0.0)
        // The center is the Mercator midpoint converted back, not the mean of the latitudes.
        return CameraTarget(latitudeOf((top + bottom) / 2), longitudeOf((left + right) / 2), zoom)
    }

    fun isInFresnoArea(id: MapLocationID): Boolean =
        id.latitude in fresnoLatitudes && id.longitude in fresnoLongitudes

    const val maxFitZoom = 15.0
    const val worldSizeDp = 512.0
}
