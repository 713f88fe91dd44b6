/*
 * Identifies a map location by an exact, validated latitude and longitude pair. Instances come
 * only from the from factories, which reject null, non-finite or out-of-range coordinates and
 * normalize signed zero. That is why equality, hashing and stableKey agree for equal points.
 */
package com.ixlevo

class MapLocationID private constructor(val latitude: Double, val longitude: Double) {
    val stableKey: String
        get() {
            // Built from the raw IEEE bit patterns in hex, so the key is exact and reversible
            // rather than a rounded decimal.
            val latitudeBits = java.lang.Double.doubleToLongBits(latitude).toULong().toString(16)
            val longitudeBits = java.lang.Double.doubleToLongBits(longitude).toULong().toString(16)
            return "location-$latitudeBits-$longitudeBits"
        }

    /**
     * Double == treats -0.0 and 0.0 as equal while their hash codes differ, so the zero
     * normalization in from keeps hashCode consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        other is MapLocationID && latitude == other.latitude && longitude == other.longitude

    override fun hashCode(): Int = latitude.hashCode() * 31 + longitude.hashCode()

    override fun toString(): String = stableKey

    companion object {
        /**
         * Returns null rather than throwing, so callers can skip events without usable
         * coordinates.
         */
        fun from(latitude: Double?, longitude: Double?): MapLocationID? {
            val safeLatitude = latitude ?: return null
            val safeLongitude = longitude ?: return null
            if (!safeLatitude.isFinite() || !safeLongitude.isFinite()) return null
            // Bounds are inclusive, so the poles and both antimeridian values are accepted.
            if (safeLatitude !in -90.0..90.0 || safeLongitude !in -180.0..180.0) return null
            // Normalize -0.0 to 0.0 so equal locations share one stable key.
            return MapLocationID(
                if (safeLatitude == 0.0) 0.0 else safeLatitude,
                if (safeLongitude == 0.0) 0.0 else safeLongitude,
            )
        }

        fun from(event: Event): MapLocationID? = from(event.latitude, event.longitude)
    }
}
