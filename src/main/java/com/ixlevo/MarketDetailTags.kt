/*
 * Holds const tag strings for market and business detail elements; the SHOP_ names map to values
 * beginning with business-, so search by value rather than by name.
 */
package com.ixlevo

object MarketDetailTags {
    const val TITLE = "market-detail-title"
    const val DONE = "market-detail-done"
    const val SAVE = "market-detail-save"
    const val SOURCE = "market-source-link"
    const val SHOP_TITLE = "business-detail-title"
    const val SHOP_STATUS = "business-detail-status"
    const val SHOP_MENU = "business-menu-heading"
    const val SHOP_OFFERINGS = "business-offerings-heading"
    const val SHOP_HOURS = "business-hours"
    const val SHOP_DAY_HOURS = "business-detail-day-hours"
    const val SHOP_EARLY_PARTNER = "business-early-partner"
    const val SHOP_DIRECTIONS = "business-directions"
}
