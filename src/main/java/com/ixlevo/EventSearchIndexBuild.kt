package com.ixlevo

import java.time.Instant

/**
 * Builds the search index for the feed's events; when a [visibility] store is
 * given, each event is filed under the day that store shows it.
 */
fun buildEventIndex(feed: ManagedFeed, now: Instant, visibility: EventVisibility?) = EventSearch.index(
    feed.events,
    now,
    nextDay = visibility?.let { store -> { event: Event -> store.nextDay(event, now) } },
)
