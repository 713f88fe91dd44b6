/*
 * Formats a listing's date range in fresnoZone, using Spanish (es-MX) or US English patterns.
 */
package com.ixlevo

import java.time.format.DateTimeFormatter
import java.util.Locale

object MarketDates {
    private fun formatter(spanish: Boolean): DateTimeFormatter =
        if (spanish) DateTimeFormatter.ofPattern("EEE, d MMM, h:mm a", Locale.forLanguageTag("es-MX"))
        else DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a", Locale.US)

    fun dates(listing: MarketListing, spanish: Boolean): String {
        val f = formatter(spanish).withZone(fresnoZone)
        // A start alone prints one date, and an end appends " – " and a second date; with no
        // start, seeDetails is returned even when an end exists.
        return listing.startsAt?.let { f.format(it) + listing.endsAt?.let { end -> " – " + f.format(end) }.orEmpty() }
            ?: MarketText.seeDetails(spanish)
    }
}
