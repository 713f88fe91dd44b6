/*
 * Builds a geo: URI for a shop from its coordinate, falling back to its street address, otherwise
 * null.
 */
package com.ixlevo

import java.net.URLEncoder

object MarketDirections {
    fun uri(shop: MarketShop): String? {
        // Parentheses are stripped because the label itself sits inside parentheses in the URI.
        val label = shop.name.replace("(", "").replace(")", "")
        return when {
            shop.hasCoordinate -> "geo:0,0?q=${shop.latitude},${shop.longitude}(${enc(label)})"
            Sharing.isStreetAddress(shop.address) -> "geo:0,0?q=${enc(shop.address)}"
            else -> null
        }
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
