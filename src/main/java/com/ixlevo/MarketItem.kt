/*
 * Wraps a listing, optionally paired with the shop it came from; shop entries are built by copying
 * shop fields into a listing in the shops category.
 */
package com.ixlevo

data class MarketItem(
    val listing: MarketListing,
    val shop: MarketShop? = null,
) {
    /**
     * The prefix keeps ids apart across sources: listing id "42" alone gives "market:42", and with
     * a shop it gives "business:42".
     */
    val id: String
        get() = when {
            shop == null -> "market:${listing.id}"
            else -> "business:${listing.id}"
        }

    companion object {
        fun shop(shop: MarketShop) =
            MarketItem(
                listing = MarketListing(
                    id = shop.id,
                    category = MarketCategory.SHOPS,
                    title = shop.name,
                    summary = shop.categoryLabel(spanish = false),
                    summarySpanish = shop.categoryLabel(spanish = true),
                    details = shop.description,
                    neighborhood = shop.visibleNeighborhood,
                    address = shop.address,
                    latitude = shop.latitude,
                    longitude = shop.longitude,
                ),
                shop = shop,
            )
    }
}
