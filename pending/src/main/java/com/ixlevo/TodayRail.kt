package com.ixlevo

import java.time.Instant

object TodayRail {
    // Date, then start time, then id; undated and untimed events sort last.
    val listingOrder: Comparator<Event> = compareBy(
        { it.calendarDateKey ?: "9999-99-99" },
        { it.startTime ?: "99:99" },
        { it.id },
    )

    fun listings(events: List<Event>, dayKey: String, now: Instant): List<Event> =
        events.filter { matchesDay(it, dayKey, now) }.sortedWith(listingOrder)

    /**
     * The value is the wall-clock minute in fresnoZone, 0..1439: 14:05 gives 845.
     */
    fun minuteOfDay(now: Instant): Int {
        val zoned = now.atZone(fresnoZone)
        return zoned.hour * 60 + zoned.minute
    }

    fun midnight(now: Instant): Instant =
        fresnoToday(now).atStartOfDay(fresnoZone).toInstant()

    fun groups(events: List<Event>, now: Instant, spanish: Boolean): List<RailGroup> {
        val todayKey = fresnoDateKey(now)
        val slots = ListingSlot.slots(events.sortedWith(listingOrder), todayKey, spanish, now)
        // The minute and the midnight both come from the same now, so they describe one local day.
        return relativeRail(slots, minuteOfDay(now), spanish = spanish, clock = DayClock(midnight(now), now))
    }
}
