/*
 * Time ranges for filtering, each with a fixed raw string key.
 */
package com.ixlevo

enum class MarketPeriod(val raw: String) {
    TODAY("today"),
    TOMORROW("tomorrow"),
    WEEK("week"),
    WEEKEND("weekend"),
    NEXT_WEEK("nextweek"),
    ANYTIME("anytime"),
}
