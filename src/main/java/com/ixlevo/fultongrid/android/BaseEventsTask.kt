package com.ixlevo.fultongrid.android

import com.ixlevo.Event
import com.ixlevo.EventVisibility
import com.ixlevo.ManagedFeed
import com.ixlevo.MapFilter
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Base day→event list filtered from the accepted snapshot. With all upcoming
// events shown, each event moves to its next visible day; events the
// visibility rules don't allow on their day are dropped.
internal class BaseEventsTask(
    private val feed: ManagedFeed,
    private val dayKey: String,
    private val allUpcoming: Boolean,
    private val category: String?,
    private val today: LocalDate,
    private val now: Instant,
    private val visibility: EventVisibility?,
) {
    /**
     * Order follows MapFilter.events, and each input pair yields at most one output pair.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<String, Event>> =
        MapFilter.events(feed, dayKey, allUpcoming, category, today, now)
            .mapNotNull { (day, event) ->
                val showDay = if (allUpcoming && visibility != null) visibility.nextDay(event, now) else day
                // A null next day drops the event. With no visibility rules every pair passes with
                // its original day.
                showDay?.takeIf { visibility == null || visibility.allows(event, it, now) }?.let { it to event }
            }
}
