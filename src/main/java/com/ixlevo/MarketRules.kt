/*
 * Decodes a version-1 JSON feed of local market listings and supplies the pure rules the market
 * screens apply to them: time-period overlap, accent-insensitive search, filtering and sorting,
 * discovery sections and saved-id encoding. decode fails the whole feed with MarketDecodeException
 * at the first bad field instead of skipping rows, while window and weekend turn a period into a
 * half-open range of local day starts that includes tests against.
 */
package com.ixlevo

import java.net.URI
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Local-market decoder and pure filtering/search/time rules. */
object MarketRules {
    /**
     * Feeds with more entries than this are rejected before any listing is built.
     */
    const val MAX_LISTINGS = 2000

    /**
     * Any URI parse failure yields false; the scheme must be exactly https and a host must be
     * present.
     */
    fun isHttpsUrl(value: String): Boolean = runCatching {
        val url = URI(value)
        url.scheme == "https" && !url.host.isNullOrEmpty()
    }.getOrDefault(false)

    fun decode(bytes: ByteArray): List<MarketListing> {
        val root = try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (_: Exception) {
            throw MarketDecodeException("not a JSON object")
        }
        // The version must be a JSON number whose int and double readings both equal 1, so 1.5,
        // which getInt truncates to 1, and the string "1" are both rejected.
        if (!root.has("version") || root.isNull("version") || root.opt("version") !is Number || root.getInt("version") != 1 || root.getDouble("version") != 1.0) {
            throw MarketDecodeException("unsupported version")
        }
        val array = root.optJSONArray("listings") ?: throw MarketDecodeException("listings missing")
        if (array.length() > MAX_LISTINGS) throw MarketDecodeException("too many listings")
        val listings = (0 until array.length()).map { index -> listing(array.opt(index) as? JSONObject ?: throw MarketDecodeException("listing $index is not an object")) }
        // Ids must be unique, checked by comparing the distinct-id count with the listing count.
        if (listings.map(MarketListing::id).toSet().size != listings.size) throw MarketDecodeException("duplicate id")
        if (!listings.all(MarketListing::isValid)) throw MarketDecodeException("invalid listing")
        return listings
    }

    private fun listing(row: JSONObject): MarketListing {
        val category = MarketCategory.of(row.required("category")) ?: throw MarketDecodeException("unknown category")
        return MarketListing(
            id = row.required("id"),
            category = category,
            title = row.required("title"),
            titleSpanish = row.optional("titleSpanish"),
            summary = row.required("summary"),
            summarySpanish = row.optional("summarySpanish"),
            details = row.required("details"),
            detailsSpanish = row.optional("detailsSpanish"),
            neighborhood = row.optional("neighborhood"),
            address = row.optional("address"),
            latitude = row.number("latitude"),
            longitude = row.number("longitude"),
            startsAt = row.date("startsAt"),
            endsAt = row.date("endsAt"),
            sourceUrl = row.optional("sourceURL"),
            imageUrl = row.optional("imageURL"),
        )
    }

    private fun JSONObject.required(key: String): String = optional(key) ?: throw MarketDecodeException("$key missing")
    /**
     * Absent and JSON null both read as null, but a present value of any other type throws rather
     * than being converted.
     */
    private fun JSONObject.optional(key: String): String? = if (!has(key) || isNull(key)) null else (get(key) as? String ?: throw MarketDecodeException("$key is not a string"))
    private fun JSONObject.number(key: String): Double? = if (!has(key) || isNull(key)) null else (get(key) as? Number ?: throw MarketDecodeException("$key is not a number")).toDouble()
    /**
     * Dates pass two gates: the regex demands the whole string with seconds, Z or a ±hh:mm offset
     * and no fractions, then parsing rejects values such as month 13 that the regex lets through.
     */
    private fun JSONObject.date(key: String): Instant? = optional(key)?.let { value ->
        if (!iso8601.matches(value)) throw MarketDecodeException("$key is not an ISO 8601 date")
        try {
            OffsetDateTime.parse(value).toInstant()
        } catch (_: Exception) {
            throw MarketDecodeException("$key is not a date")
        }
    }

    private val iso8601 = Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:\\d{2})")

    /** Friday through Monday around [now]; weekdays count from Sunday = 1. */
    fun weekend(now: Instant): Pair<Instant, Instant> {
        val today = fresnoToday(now)
        val friday = 6
        val weekday = swiftWeekday(today)
        // Moves to this weekend's Friday: Sunday (1) goes back two days, Saturday (7) back one,
        // Wednesday (4) forward two; the range ends at the following Monday's start.
        val fridayDate = today.plusDays((if (weekday == 1) -2 else friday - weekday).toLong())
        return instant(fridayDate) to instant(fridayDate.plusDays(3))
    }

    fun window(now: Instant, period: MarketPeriod): Pair<Instant, Instant>? {
        val today = fresnoToday(now)
        // Counts days to the next Monday: Sunday gives 1, Saturday gives 2, Monday gives 0, which
        // becomes 7 so WEEK never ends at today's start.
        val daysUntilMonday = (9 - swiftWeekday(today)) % 7
        val monday = today.plusDays((if (daysUntilMonday == 0) 7 else daysUntilMonday).toLong())
        return when (period) {
            MarketPeriod.TODAY -> instant(today) to instant(today.plusDays(1))
            MarketPeriod.TOMORROW -> instant(today.plusDays(1)) to instant(today.plusDays(2))
            MarketPeriod.WEEK -> instant(today) to instant(monday)
            MarketPeriod.WEEKEND -> weekend(now)
            MarketPeriod.NEXT_WEEK -> instant(monday) to instant(monday.plusDays(7))
            MarketPeriod.ANYTIME -> null
        }
    }

    /**
     * Boundaries are midnight in fresnoZone, so ranges follow that zone's local days rather than
     * UTC.
     */
    private fun instant(day: LocalDate): Instant = day.atStartOfDay(fresnoZone).toInstant()

    fun includes(listing: MarketListing, now: Instant, period: MarketPeriod, savedOnly: Boolean = false): Boolean {
        // Ended listings are hidden in every mode, saved-only included; one ending exactly at now
        // counts as ended.
        if (listing.endsAt?.let { it <= now } == true) return false
        if (savedOnly) return true
        val (start, end) = window(now, period) ?: return true
        // A missing date leaves that side open-ended; the overlap test is half-open, so a listing
        // ending exactly at the window start is excluded.
        val listingStart = listing.startsAt ?: Instant.MIN
        val listingEnd = listing.endsAt ?: Instant.MAX
        return listingStart < end && listingEnd > start
    }

    fun matchesQuery(text: String, query: String): Boolean {
        // Both sides are folded alike, so Cafe matches Café; a blank query matches everything.
        val needle = fold(query.trim())
        return needle.isEmpty() || fold(text).contains(needle)
    }

    /** Strips diacritics and lowercases for accent-insensitive search. */
    private fun fold(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        return marks.replace(decomposed, "").lowercase(Locale.ROOT)
    }
    private val marks = Regex("\\p{M}+")

    fun matching(items: List<MarketItem>, now: Instant, period: MarketPeriod, savedOnly: Boolean, saved: Set<String>, category: MarketCategory?, query: String, spanish: Boolean): List<MarketItem> = items
        .filter { item ->
            includes(item.listing, now, period, savedOnly) &&
                (!savedOnly || item.id in saved) &&
                (category == null || item.listing.category == category) &&
                matchesQuery(listOf(item.listing.name(spanish), item.listing.subtitle(spanish), item.listing.neighborhood.orEmpty()).joinToString(" "), query)
        }
        .sortedWith(compareBy<MarketItem> { it.listing.startsAt ?: Instant.MAX }
            .thenBy { it.listing.name(spanish).lowercase(Locale.ROOT) }
            .thenBy { it.id })

    fun isDiscovery(category: MarketCategory?, savedOnly: Boolean, query: String): Boolean = category == null && !savedOnly && query.isEmpty()

    data class Discovery(val hero: MarketItem?, val cards: List<MarketItem>, val rows: List<MarketItem>, val everyday: List<MarketItem>)
    fun discovery(items: List<MarketItem>): Discovery {
        // The first vendor is the hero, the first two yard or estate sales are cards, leftover
        // vendors then leftover sales fill rows, and shops plus local deals form everyday; other
        // categories appear nowhere.
        val vendors = items.filter { it.listing.category == MarketCategory.VENDORS }
        val sales = items.filter { it.listing.category == MarketCategory.YARD_SALES || it.listing.category == MarketCategory.ESTATE_SALES }
        val shops = items.filter { it.listing.category == MarketCategory.SHOPS || it.listing.category == MarketCategory.LOCAL_DEALS }
        val other = vendors.drop(1) + sales.drop(2)
        return Discovery(vendors.firstOrNull(), sales.take(2), other, shops)
    }

    /**
     * Null input reads as an empty array, and any parse failure yields an empty set instead of
     * throwing.
     */
    fun savedIds(raw: String?): Set<String> = runCatching {
        val array = JSONArray(raw ?: "[]")
        (0 until array.length()).map { index -> array.getString(index) }.toSet()
    }.getOrDefault(emptySet())

    /**
     * Sorting makes equal sets always encode to the same string.
     */
    fun encodedIds(ids: Set<String>): String = JSONArray(ids.sorted()).toString()
    fun toggled(ids: Set<String>, id: String): Set<String> = if (id in ids) ids - id else ids + id
}
