package com.ixlevo

import java.time.Instant
import java.time.LocalDate

data class DayIndex(
    val days: List<LocalDate>,
    val byDay: Map<String, List<Event>>,
    /** Upcoming dated occurrences across the indexed window, soonest first. */
    val upcoming: List<Pair<String, Event>>,
)

/**
 * Build the day index from the single source feed: the window of days, the
 * events shown on each day, and each event's next matching day.
 */
fun buildIndex(feed: ManagedFeed, today: LocalDate, now: Instant, visibility: EventVisibility? = null): DayIndex {
    // Window covers the feed's dates and reaches at least a week before and
    // three weeks after today, clamped to ±366 days around today.
    val dates = feed.events.flatMap { event ->
        listOfNotNull(event.calendarDateKey, event.endLocalDate) + event.review?.additionalDateKeys.orEmpty()
    }.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
    val floor = today.minusDays(366)
    /**
     * Start never exceeds today and end is never before today, so days is non-empty. Without
     * parseable dates it spans today-7 to today+21, which is 29 days.
     */
    val daysWindowStart = maxOf(floor, minOf(dates.minOrNull() ?: today, today.minusDays(7)))
    val ceiling = today.plusDays(366)
    val daysWindowEnd = minOf(ceiling, maxOf(dates.maxOrNull() ?: today, today.plusDays(21)))
    /**
     * Generation stops at the first day after daysWindowEnd, so both ends are included.
     */
    val days = generateSequence(daysWindowStart) { it.plusDays(1).takeIf { d -> d <= daysWindowEnd } }.toList()

    val byDay = days.associate { d ->
        val key = d.toString()
        // Events continuing from an earlier day sort first, then by start clock, then by id. A
        // missing clock sorts last as "99:99".
        key to feed.events
            .filter { it.matchesDay(key, now) && (visibility == null || visibility.allows(it, key, now)) }
            .sortedWith(compareBy({ if (it.continuesFrom(key, now) != null) 0 else 1 }, { it.startClock(key) ?: "99:99" }, { it.id }))
    }

    // Each event's next matching day, ordered by day, start clock, then id.
    val upcoming = feed.events.mapNotNull { event ->
        (if (visibility == null) event.nextMatchingDay(today, 366, now) else visibility.nextDay(event, now))
            ?.let { it to event }
    }.sortedWith(compareBy({ (day, _) -> day }, { (day, event) -> event.startClock(day) ?: "99:99" }, { (_, event) -> event.id }))

    return DayIndex(days, byDay, upcoming)
}

/** Count-unit pluralization: "1 event" vs "N events" (en), mirrored for Spanish. */
fun count(n: Int, spanish: Boolean, enOne: String, enMany: String, esOne: String, esMany: String): String =
    "$n ${if (spanish) if (n == 1) esOne else esMany else if (n == 1) enOne else enMany}"
