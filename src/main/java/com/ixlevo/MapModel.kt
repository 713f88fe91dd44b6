package com.ixlevo

import java.time.Instant

/** Map-local row volume formatting. */
fun eventCountText(count: Int, spanish: Boolean): String =
    if (spanish) {
        if (count == 1) "1 evento" else "$count eventos"
    } else {
        if (count == 1) "1 event" else "$count events"
    }

/** Map-local date phase, compared by Fresno date keys. */
fun Event.mapDatePhase(now: Instant): MapDatePhase {
    val today = fresnoDateKey(now)
    // A series whose validThrough date is before today is PAST, whatever occurrence date would be
    // found.
    recurrence?.validThrough?.takeIf { it < today }?.let { return MapDatePhase.PAST }
    val start = occurrenceDateKey(now) ?: return MapDatePhase.UNKNOWN
    val end = occurrenceEndDateKey(now)
    return when {
        // A span that started on an earlier day but ends today or later still counts as TODAY.
        end != null && start <= today && end >= today -> MapDatePhase.TODAY
        start == today -> MapDatePhase.TODAY
        start < today -> MapDatePhase.PAST
        else -> MapDatePhase.FUTURE
    }
}

/** Fine date chronology uses the bounded occurrence timeline. */
fun Event.mapTimelinePhase(now: Instant): MapTimelinePhase {
    val start = timelineStart(now) ?: return MapTimelinePhase.UNCONFIRMED
    if (start > now) return MapTimelinePhase.UPCOMING
    val end = timelineEnd(now)
    return when {
        end != null && end >= start -> if (end > now) MapTimelinePhase.RECENT else MapTimelinePhase.EARLIER
        // With no usable end, a start within the last two hours (7200 seconds) still counts as
        // RECENT.
        start >= now.minusSeconds(2 * 60 * 60L) -> MapTimelinePhase.RECENT
        else -> MapTimelinePhase.EARLIER
    }
}

/** Calendar date plus bounded timeline produce the map's plain-copy phase. */
fun Event.mapPresentationPhase(now: Instant): MapDatePhase {
    val start = timelineStart(now)
    val end = timelineEnd(now)
    return when {
        // A timed span that has already ended is PAST even when its calendar date is today.
        start != null && start <= now && end != null && end >= start && end <= now -> MapDatePhase.PAST
        start != null && start <= now && end != null && end >= start -> MapDatePhase.TODAY
        else -> {
            val calendar = mapDatePhase(now)
            // Calendar TODAY becomes PAST once the timeline has moved to EARLIER.
            if (calendar == MapDatePhase.TODAY && mapTimelinePhase(now) == MapTimelinePhase.EARLIER) {
                MapDatePhase.PAST
            } else {
                calendar
            }
        }
    }
}

/** A marker uses a date treatment only when every grouped row agrees. */
fun markerPhase(events: List<Event>, now: Instant): MapDatePhase? =
    events.map { it.mapPresentationPhase(now) }.distinct().singleOrNull()
