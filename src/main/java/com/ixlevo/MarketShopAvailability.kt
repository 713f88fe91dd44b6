/*
 * States a shop can report, with UNKNOWN used when it has no hours.
 */
package com.ixlevo

enum class MarketShopAvailability {
    OPEN,
    OPENING_SOON,
    CLOSING_SOON,
    CLOSED,
    UNKNOWN
}
