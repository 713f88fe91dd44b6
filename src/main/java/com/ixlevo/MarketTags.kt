/*
 * Holds fixed tag strings for market screen elements and builds per-category, per-period and
 * per-item tags from their raw values or ids.
 */
package com.ixlevo

object MarketTags {
    const val TITLE = "local-market-title"
    const val LIST = "market-list"
    const val SEARCH = "market-search"
    const val PERIODS = "market-period-grid"
    const val SAVED = "market-period-saved"
    const val SECTION_TITLE = "market-section-title"
    const val COUNT = "business-directory-count"
    const val NEARBY = "market-nearby"
    const val NEARBY_EMPTY = "market-nearby-empty"
    const val FARTHER = "market-nearby-farther"
    const val CATALOG_LOADING = "market-catalog-loading"
    const val CATALOG_ERROR = "market-catalog-error"
    const val SHOPS_ERROR = "market-refresh-error"
    const val EMPTY = "market-empty"
    const val ADD_BUSINESS = "business-add-link"

    /**
     * A null category gets the suffix all.
     */
    fun category(category: MarketCategory?) = "market-category-${category?.raw ?: "all"}"
    fun period(period: MarketPeriod) = "market-period-${period.raw}"
    /**
     * Shops and listings both use listing.id, so the prefix keeps a shop and a listing with equal
     * ids apart.
     */
    fun row(item: MarketItem) = if (item.shop != null) "business-row-${item.listing.id}" else "market-row-${item.listing.id}"
    fun save(item: MarketItem) = "market-save-${item.id}"
}
