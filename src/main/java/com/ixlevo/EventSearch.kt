package com.ixlevo

import java.text.Normalizer
import java.time.Instant

/**
 * In-memory search over the feed's events. It matches titles, listed venues and
 * categories, each event under its next upcoming day. The index is built once
 * and queries are answered from it, so a query never folds event text again.
 */
object EventSearch {

    /** Days ahead searched for an event's next date. */
    const val HORIZON_DAYS = 366L

    /** Longest query considered; longer input is cut. */
    const val MAX_QUERY_LENGTH = 100

    class Entry internal constructor(
        val event: Event,
        val day: String,
        internal val english: List<String>,
        internal val spanish: List<String>
    )

    class Index internal constructor(val today: String, val entries: List<Entry>) {
        val size: Int get() = entries.size
    }

    /** Search result: the event and the date it is under. */
    data class Hit(val event: Event, val day: String)

    /**
     * After NFD, accents are separate nonspacing marks, so "café" folds to "cafe".
     */
    private val combiningMarks = Regex("\\p{Mn}+")

    private val apostrophes = Regex("['\u2019\u02BC`\u00B4]")

    /**
     * A leading separator makes split yield an empty first word, hence the filter in words.
     */
    private val separators = Regex("[^\\p{L}\\p{N}]+")

    /** Lowercases, strips accents, and spells out letters that have no decomposition. */
    fun fold(text: String): String {
        val lower = text.lowercase()
        val decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD)
            .replace(combiningMarks, "")
        /**
         * Skips rebuilding when no listed letter appears; 'ß' and 'æ' make the text longer.
         */
        if (decomposed.none { it in unaccented }) return decomposed
        return buildString { decomposed.forEach { append(unaccented[it] ?: it) } }
    }

    fun words(text: String): List<String> {
        val condensed = fold(text).replace(apostrophes, "") // don't -> dont
        return condensed.split(separators).filter { it.isNotEmpty() }
    }

    fun queryWords(query: String): List<String> =
        words(query.take(MAX_QUERY_LENGTH)).distinct()

    /** Distinct words of the title, place and category in one language. */
    private fun fields(event: Event, spanish: Boolean): List<String> =
        listOf(
            event.title.text(spanish),
            EventDisplayText.place(event.venue.text(spanish)),
            event.category.label(spanish)
        ).flatMap(::words).distinct()

    /**
     * Search index for [events] at [now]: each event under its next date, or under
     * the date [nextDay] gives when supplied; events with no date are left out.
     * Entries are ordered by day, start time and id.
     */
    fun index(
        events: List<Event>,
        now: Instant,
        horizonDays: Long = HORIZON_DAYS,
        nextDay: ((Event) -> String?)? = null,
    ): Index {
        val today = fresnoToday(now)
        val entries = events.mapNotNull { event ->
            val day = if (nextDay != null) nextDay(event)
            else event.nextMatchingDay(today, horizonDays, now)
            day?.let { Entry(event, it, fields(event, spanish = false), fields(event, spanish = true)) }
        }.sortedWith(compareBy({ it.day }, { it.event.startClock(it.day) ?: "99:99" }, { it.event.id }))
        return Index(today.toString(), entries)
    }

    /** Letters with no decomposition, spelled out. */
    private val unaccented = mapOf(
        'ø' to "o", 'ł' to "l", 'đ' to "d", 'ı' to "i",
        'æ' to "ae", 'œ' to "oe", 'ß' to "ss"
    )

    /** Every wanted word must start some English field word, or a Spanish one
     *  when [spanish] is set. */
    private fun matches(entry: Entry, wanted: List<String>, spanish: Boolean): Boolean {
        if (wanted.isEmpty()) return true
        // Each word matches as a prefix, so "jaz" finds "jazz", and words may hit different
        // fields. English words always count; Spanish ones only add matches.
        return wanted.all { word ->
            entry.english.any { it.startsWith(word) } || (spanish && entry.spanish.any { it.startsWith(word) })
        }
    }

    /**
     * Hits in index order. An empty query gives no results.
     */
    fun search(index: Index, query: String, spanish: Boolean, now: Instant): List<Hit> {
        val wanted = queryWords(query)
        if (wanted.isEmpty()) return emptyList()
        // Entries before today are dropped, and today's only while the event still matches today.
        val today = fresnoDateKey(now)
        return index.entries
            .asSequence()
            .filter { it.day >= today && (it.day != today || it.event.matchesDay(today, now)) }
            .filter { matches(it, wanted, spanish) }
            .map { Hit(it.event, it.day) }
            .toList()
    }

    /** Convenience for callers without an index; builds one with the defaults. */
    fun search(events: List<Event>, query: String, spanish: Boolean, now: Instant): List<Hit> =
        search(index(events, now), query, spanish, now)
}
