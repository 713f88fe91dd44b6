/*
 * Pairs each category with its raw string and marks which categories need dates.
 */
package com.ixlevo

enum class MarketCategory(val raw: String) {
    VENDORS("vendors"),
    YARD_SALES("yard_sales"),
    ESTATE_SALES("estate_sales"),
    SHOPS("shops"),
    LOCAL_DEALS("local_deals");

    val requiresDates: Boolean get() = this == YARD_SALES || this == ESTATE_SALES || this == LOCAL_DEALS

    companion object {
        /**
         * An unknown raw string yields null rather than throwing.
         */
        fun of(raw: String): MarketCategory? = entries.firstOrNull { it.raw == raw }
    }
}
