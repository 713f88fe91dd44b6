// Stand-in for the MapLibre Android SDK: a camera (target, zoom, bearing, tilt, padding in px).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition internal constructor(
    val target: LatLng?,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
    /** left, top, right, bottom in screen pixels; null keeps the map's current padding. */
    internal val padding: DoubleArray?,
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        private var padding: DoubleArray? = null

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun padding(left: Double, top: Double, right: Double, bottom: Double) =
            apply { padding = doubleArrayOf(left, top, right, bottom) }

        fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
    }
}
