/*
 * Holds one bilingual market entry with an optional place, time window and links, and checks
 * whether its fields form a usable listing.
 */
package com.ixlevo

import java.time.Instant

data class MarketListing(
    val id: String,
    val category: MarketCategory,
    val title: String,
    val titleSpanish: String? = null,
    val summary: String,
    val summarySpanish: String? = null,
    val details: String,
    val detailsSpanish: String? = null,
    val neighborhood: String? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val startsAt: Instant? = null,
    val endsAt: Instant? = null,
    val sourceUrl: String? = null,
    val imageUrl: String? = null,
) {
    /**
     * Spanish falls back to the English title when no translation is set.
     */
    fun name(spanish: Boolean) = if (spanish) titleSpanish ?: title else title

    fun subtitle(spanish: Boolean) =
        (if (spanish) summarySpanish ?: summary else summary)

    fun description(spanish: Boolean) =
        (if (spanish) detailsSpanish ?: details else details)

    val hasCoordinate: Boolean get() = NearMeRules.isValidCoordinate(latitude, longitude)

    val isValid: Boolean
        get() {
            if (id.isBlank() || title.isBlank()) return false
            // Categories that require dates reject a listing missing either bound; a start equal
            // to or after the end is rejected next.
            if (category.requiresDates && (startsAt == null || endsAt == null)) return false
            if (
                startsAt != null &&
                endsAt != null &&
                startsAt >= endsAt
            ) return false
            // Coordinates must come as a pair, a present pair must pass the near-me coordinate
            // check, and any URL given must pass MarketRules.isHttpsUrl.
            return (latitude == null) == (longitude == null) &&
                (latitude == null || hasCoordinate) &&
                listOfNotNull(sourceUrl, imageUrl).all(MarketRules::isHttpsUrl)
        }
}
