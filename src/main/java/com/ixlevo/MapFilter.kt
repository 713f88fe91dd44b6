package com.ixlevo

import java.time.Instant
import java.time.LocalDate

/**
 * Event selection for the map. On a date chip every event matching that day shows;
 * on ALL each event shows once under its next matching day within 366 days of
 * [today]. Category narrows either mode. Pure and ordered exactly as given.
 */
object MapFilter {
    fun events(
        feed: ManagedFeed,
        dayKey: String,
        allUpcoming: Boolean,
        category: String?,
        today: LocalDate,
        now: Instant,
    ): List<Pair<String, Event>> {
        val dated: List<Pair<String, Event>> = if (allUpcoming) {
            // Events with no matching day in the 366-day window drop out entirely.
            feed.events.mapNotNull { event ->
                event.nextMatchingDay(today, 366L, now)?.let { it to event }
            }
        } else {
            // Every match on the chosen day is tagged with that day's key.
            feed.events.filter { event -> event.matchesDay(dayKey, now) }
                .map { dayKey to it }
        }
        // Category filters after dating, so order is kept. A null category keeps everything.
        return dated.filter { (_, event) -> category == null || event.category.id == category }
    }
}
