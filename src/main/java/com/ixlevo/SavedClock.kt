package com.ixlevo

import java.time.Instant

/**
 * Derives the start/end times and the phase (upcoming, on now, past) of saved entries from the clock.
 */
object SavedClock {
    /**
     * Start and end of [event]. Scoped lookups use the listed times of [day]; an end before the
     * start is moved to the next day. Unscoped lookups use the event's timeline.
     */
    fun times(event: Event, day: String, scoped: Boolean, now: Instant): Pair<Instant?, Instant?> {
        val s = event.listedStartTime(day)?.let { parseLocal(day, it, event.sourceTimezone) }
        // Timeline start wins over the listed one, and the end comes only from the timeline.
        if (!scoped) return (event.timelineStart(now) ?: s) to event.timelineEnd(now)
        val e = event.listedEndTime(day)?.let { parseLocal(day, it, event.sourceTimezone) }
        // A listing of 22:00 to 01:00 gives an end at 01:00 the next day.
        val end = if (s != null && e != null && e < s) e.atZone(fresnoZone).plusDays(1).toInstant() else e
        return s to end
    }

    fun phase(day: String?, start: Instant?, end: Instant?, runsThroughToday: Boolean, now: Instant): SavedPhase {
        if (start != null) {
            if (start > now) return SavedPhase.upcoming
            // an end after the start decides on its own; otherwise a two-hour grace window applies
            if (end != null && end > start) return if (end > now) SavedPhase.onNow else SavedPhase.past
            // Without a later end, a 10:00 start counts as on now until 12:00.
            if (start >= now.minusSeconds(7200L)) return SavedPhase.onNow
            if (runsThroughToday) return SavedPhase.onNow
            return SavedPhase.past
        }
        // This compares text, so [day] must match the string form of today's date.
        if (day != null && day < fresnoToday(now).toString()) return if (runsThroughToday) SavedPhase.upcoming else SavedPhase.past
        return SavedPhase.upcoming
    }
}
