/*
 * Groups an optional listing ID, time notice and Clock map keyed by string.
 */
package com.ixlevo

data class Accuracy(
    val listingID: String?,
    val timeNotice: Bilingual?,
    val occurrenceTimes: Map<String, Clock>?,
)
