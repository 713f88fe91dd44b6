package com.ixlevo

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// "Near me" filters the list to things within reach of a place.
object NearMeRules {

    // One mile.
    const val RADIUS_METERS: Double = 1609.344
    /**
     * Same value as RADIUS_METERS, but used only by miles(); changing the radius leaves miles()
     * alone.
     */
    const val METERS_PER_MILE: Double = 1609.344

    // A fix worse than a quarter mile is refused rather than filtered against.
    const val USABLE_ACCURACY_METERS: Double = 402.336
    /**
     * Ages count as usable strictly between -15 s and +15 s, so a timestamp slightly ahead is
     * allowed.
     */
    const val MAXIMUM_AGE_MILLIS: Long = 15_000L

    // How long to wait for a position before saying nothing is coming.
    const val LOCATING_TIMEOUT_MILLIS: Long = 20_000L

    const val EARTH_RADIUS_METERS: Double = 6_371_008.8

    /**
     * The MAX_VALUE checks fail for NaN and both infinities.
     */
    fun isValidCoordinate(latitude: Double?, longitude: Double?): Boolean =
        latitude != null &&
            longitude != null &&
            kotlin.math.abs(latitude) <= Double.MAX_VALUE &&
            kotlin.math.abs(longitude) <= Double.MAX_VALUE &&
            latitude >= -90 && latitude <= 90 &&
            longitude >= -180 && longitude <= 180

    // Haversine. Null for nonsense in rather than a distance out.
    fun distanceMeters(
        latitude1: Double,
        longitude1: Double,
        latitude2: Double,
        longitude2: Double,
    ): Double? {
        if (!isValidCoordinate(latitude1, longitude1) || !isValidCoordinate(latitude2, longitude2)) return null

        val lat1 = Math.toRadians(latitude1)
        val lat2 = Math.toRadians(latitude2)
        // Fold the difference into -180..180: from 179 to -179 gives -358, then 2, not 358
        // degrees.
        var longitudeDelta = (longitude2 - longitude1) % 360.0
        if (longitudeDelta > 180) longitudeDelta -= 360.0
        else if (longitudeDelta < -180) longitudeDelta += 360.0

        val haversine = sin((lat2 - lat1) / 2.0).let { it * it } +
            cos(lat1) * cos(lat2) * sin(Math.toRadians(longitudeDelta) / 2.0).let { it * it }
        // Rounding can push haversine a hair past 1, and asin of that is NaN; clamp first.
        val great = 2.0 * asin(sqrt(haversine.coerceIn(0.0, 1.0)))
        return EARTH_RADIUS_METERS * great
    }

    fun distanceMeters(event: Event, center: NearMeFix): Double? {
        val latitude = event.latitude ?: return null
        val longitude = event.longitude ?: return null
        return distanceMeters(center.latitude, center.longitude, latitude, longitude)
    }

    // An event with no position is not near anything.
    fun isNear(
        latitude: Double?,
        longitude: Double?,
        center: NearMeFix,
        radius: Double = RADIUS_METERS,
    ): Boolean {
        if (latitude == null || longitude == null) return false
        return distanceMeters(center.latitude, center.longitude, latitude, longitude)
            ?.let { it <= radius } == true
    }

    fun isNear(event: Event, center: NearMeFix, radius: Double = RADIUS_METERS): Boolean =
        isNear(event.latitude, event.longitude, center, radius)

    // A fix whose accuracy is missing or bad, or that is not precise, is not
    // trustworthy enough to filter by.
    fun isUsable(fix: NearMeFix, precise: Boolean): Boolean {
        val accuracy = fix.accuracyMeters
        return accuracy != null &&
            precise &&
            isValidCoordinate(fix.latitude, fix.longitude) &&
            kotlin.math.abs(accuracy) <= Double.MAX_VALUE &&
            accuracy >= 0 &&
            accuracy <= USABLE_ACCURACY_METERS &&
            fix.ageMillis > -MAXIMUM_AGE_MILLIS &&
            fix.ageMillis < MAXIMUM_AGE_MILLIS
    }

    // Splits the list into near and far rows, keeping the original order. With
    // showFarther the far rows stay in the list; otherwise only near ones remain.
    fun <T> listRows(
        items: List<T>,
        center: NearMeFix?,
        showFarther: Boolean,
        event: (T) -> Event?,
    ): NearMeRows<T> {
        // No centre: every row counts as near and filtering is false, so isFarther is always
        // false.
        if (center == null) {
            val total = items.size
            return NearMeRows(items, emptySet(), nearCount = total, total = total, filtering = false)
        }
        val winners = ArrayList<T>(items.size)
        // Equal rows collapse into one entry here, while winners and nearCount keep every copy.
        val losers = LinkedHashSet<T>()
        for (row in items) {
            if (event(row)?.let { isNear(it, center) } == true) winners.add(row) else losers.add(row)
        }
        // With showFarther the unfiltered list goes out; farther marks which rows lie outside.
        val rows = if (showFarther) items else winners
        return NearMeRows(rows, losers, nearCount = winners.size, total = items.size, filtering = true)
    }

    // "0.4", not "0.3658313".
    fun miles(meters: Double): String = "%.1f".format(Locale.US, meters / METERS_PER_MILE)
}
