package com.ixlevo

/**
 * One row of the feed list. Every row has a stable [key], a [topGap] above it and its [decor].
 */
sealed interface RowItem {
    /**
     * Abstract with no defaults, so every row type must supply all three values.
     */
    val key: String
    val topGap: Int
    val decor: Decor
}
