/*
 * Splits matching items by distance from a near-me center, keeping the near count even when
 * farther items are shown too.
 */
package com.ixlevo

data class MarketNearMeList(
    val shown: List<MarketItem>,
    val farther: List<MarketItem>,
    /** how many are truly near. */
    val count: Int,
) {
    companion object {
        fun of(
            matching: List<MarketItem>,
            center: NearMeFix?,
            showsFarther: Boolean,
        ): MarketNearMeList {
            // Without a center, every item counts as near and nothing is farther.
            if (center == null) {
                return MarketNearMeList(matching, emptyList(), matching.size)
            }
            val (near, farther) = matching.partition {
                NearMeRules.isNear(it.listing.latitude, it.listing.longitude, center)
            }
            return MarketNearMeList(
                shown = if (showsFarther) matching else near,
                farther = farther,
                count = near.size,
            )
        }
    }

    /** true when nothing near is shown but farther items exist. */
    val isNearMeEmpty: Boolean get() = shown.isEmpty() && farther.isNotEmpty()
}
