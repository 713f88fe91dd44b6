// Stand-in for the MapLibre Android SDK: a geographic position.
package org.maplibre.android.geometry

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Accepts any latitude here, unlike MapLibre, which throws outside -90 to 90.
 */
class LatLng(val latitude: Double, val longitude: Double) {
    /** Great-circle distance in metres. */
    fun distanceTo(other: LatLng): Double {
        val lat1 = Math.toRadians(latitude)
        val lat2 = Math.toRadians(other.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(other.longitude - longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(h)))
    }

    private companion object {
        const val EARTH_RADIUS_M = 6378137.0
    }
}
