/*
 * Groups the inputs a market row reads: time, language flag, displayed day, saved ids, optional
 * center, size flag and callbacks.
 */
package com.ixlevo

import java.time.Instant
import java.time.LocalDate

class MarketRowContext(
    val now: Instant,
    val spanish: Boolean,
    val displayedDay: LocalDate,
    val saved: Set<String>,
    val center: NearMeFix?,
    val large: Boolean,
    val onToggleSaved: (String) -> Unit,
    val onOpen: (MarketItem) -> Unit,
    val farther: (MarketItem) -> Boolean,
)
