/*
 * One opening period as "HH:mm" strings; overnight means close falls next day.
 */
package com.ixlevo

data class MarketShopPeriod(
    val open: String,
    val close: String,
    val overnight: Boolean,
)
