/*
 * Holds market listings and shops, each with its own loading and failure flags; items() merges
 * both into one list, listings first.
 */
package com.ixlevo

data class MarketState(
    val listings: List<MarketListing> = emptyList(),
    val catalogLoading: Boolean = false,
    val catalogFailed: Boolean = false,
    val shops: List<MarketShop> = emptyList(),
    val shopsLoading: Boolean = false,
    val shopsFailed: Boolean = false
) {
    fun items(): List<MarketItem> =
        listings.map { MarketItem(it) } + shops.map { MarketItem.shop(it) }
}
