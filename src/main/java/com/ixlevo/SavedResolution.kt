package com.ixlevo

import java.time.Instant

/**
 * Resolves each saved entry against the feed: by event id first, then by
 * record ids, then by identities. An entry without a match is kept as
 * unavailable. Upcoming rows sort by day and start time; past rows follow,
 * newest first.
 */
fun resolveSaved(
    feed: ManagedFeed,
    saved: SavedEvents,
    now: Instant,
    isMuted: (Event) -> Boolean = { false },
    isHidden: (Event, String?) -> Boolean = { _, _ -> false },
): List<ResolvedSavedItem> {
    val byId = feed.events.associateBy { it.id }
    val byRecord = HashMap<String, Event>()
    val byIdentity = HashMap<String, Event>()
    for (e in feed.events) {
        val (identity, record) = SavedEvents.savedIdentity(e, feed)
        // The first feed event wins a shared identity or record id, so feed order decides ties.
        for (i in identity) byIdentity.putIfAbsent(i, e)
        for (r in record) byRecord.putIfAbsent(r, e)
    }
    val today = fresnoToday(now).toString()
    // Upcoming rows with no day sort first and past ones last. In both groups, rows with no start
    // come after timed rows of the same day.
    return saved.entries.map { entry ->
        val keyed = listOfNotNull(byId[entry.eventID]) +
            entry.recordIDs.sorted().mapNotNull { byRecord[it] }
        // Candidates keep priority order: event id, then sorted record ids, then sorted
        // identities. distinctBy keeps each event at its first place. A date-scoped entry with no
        // day matches nothing.
        val event: Event? = keyed
            .plus(entry.identities.sorted().mapNotNull { byIdentity[it] })
            .distinctBy(Event::id)
            .firstOrNull { e -> !entry.dateScoped || (entry.day?.let { e.matchesDay(it, now) } ?: false) }
        if (event == null) {
            val start = entry.start?.let(Instant::parse)
            val end = entry.end?.let(Instant::parse)
            return@map ResolvedSavedItem(
                entry = entry,
                event = null,
                day = entry.day,
                status = SavedStatus.unavailable,
                phase = SavedClock.phase(entry.day, start, end, false, now),
                start = start,
                end = end,
                droppedFromRefresh = entry.eventID in feed.droppedIDs,
            )
        }
        // Date-scoped entries keep their saved day; legacy entries take the next
        // matching day within a year; other entries take the event's occurrence day.
        val servingDay = when {
            entry.dateScoped -> entry.day
            // A window of 366 days covers a full year even across a leap day.
            entry.legacy -> event.nextMatchingDay(fresnoToday(now), 366, now) ?: event.occurrenceDateKey(now)
            else -> event.occurrenceDateKey(now) ?: entry.day
        }
        val times = servingDay?.let {
            SavedClock.times(event, it, entry.dateScoped || (entry.legacy && SavedEvents.savedDateScoped(event)), now)
        }
        val start = times?.first
        val end = times?.second
        ResolvedSavedItem(
            entry = entry,
            event = event,
            day = servingDay,
            status = when {
                // Muted takes precedence over hidden when both apply.
                isMuted(event) -> SavedStatus.muted
                isHidden(event, servingDay) -> SavedStatus.hidden
                else -> SavedStatus.available
            },
            phase = SavedClock.phase(
                servingDay,
                start,
                end,
                // A non-date-scoped entry whose day has passed while its event
                // also runs today.
                !entry.dateScoped && servingDay != null && servingDay < today &&
                    event.matchesDay(today, now),
                now,
            ),
            start = start,
            end = end,
        )
    }.let { items ->
        items.filter { it.phase != SavedPhase.past }
            .sortedWith(compareBy({ it.day.orEmpty() }, { it.start ?: Instant.MAX })) +
            items.filter { it.phase == SavedPhase.past }
                .sortedWith(compareByDescending<ResolvedSavedItem> { it.day.orEmpty() }
                    .thenByDescending { it.start ?: Instant.MIN })
    }
}

/**
 * Groups saved rows by nearness using their resolved events. Rows without an
 * event are kept and counted as near.
 */
fun NearMeHandle.savedRows(items: List<ResolvedSavedItem>): NearMeRows<ResolvedSavedItem> {
    // Only rows with an event are measured, so the selector never sees null.
    val rows = rows(items.filter { it.event != null }) { requireNotNull(it.event) }
    // These are the ids of the rows that the nearness filter kept.
    val farIds = rows.rows.mapTo(HashSet()) { it.entry.id }
    val unmeasured = items.count { it.event == null }
    // Input order is kept. Unmeasured rows add to both nearCount and total.
    return NearMeRows(
        rows = items.filter { it.event == null || it.entry.id in farIds },
        farther = rows.farther,
        nearCount = rows.nearCount + unmeasured,
        total = rows.total + unmeasured,
        filtering = rows.filtering,
    )
}
