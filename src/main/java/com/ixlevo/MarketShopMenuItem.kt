/*
 * Holds one menu entry's display text; price stays a string, menuName optional.
 */
package com.ixlevo

data class MarketShopMenuItem(
    val name: String,
    val description: String,
    val price: String,
    val section: String,
    val menuName: String? = null,
)
