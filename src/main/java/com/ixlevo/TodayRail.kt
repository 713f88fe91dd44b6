/*
 * Turns a day's events into the sections of a today rail. TodayRail filters and orders events for
 * a day key and reads the current minute and midnight in fresnoZone. Its groups method passes the
 * ordered events through ListingSlot.slots and then into relativeRail. relativeRail splits slots
 * by comparing their start and end with the current minute. It then emits sections in a fixed
 * order: running continuations, running events, recent starts, upcoming, open-ended continuations,
 * untimed, and finally the two Earlier sections.
 */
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
        events.filter { it.matchesDay(dayKey, now) }.sortedWith(listingOrder)

    /**
     * Minute of the local day in fresnoZone, from 0 to 1439; at 14:35 it gives 14 * 60 + 35 = 875.
     */
    fun minuteOfDay(now: Instant): Int {
        val zoned = now.atZone(fresnoZone)
        return zoned.hour * 60 + zoned.minute
    }

    fun midnight(now: Instant): Instant =
        fresnoToday(now).atStartOfDay(fresnoZone).toInstant()

    /**
     * Sorts with listingOrder before slotting and passes a DayClock, so countdowns use
     * clock.minutes instead of plain minute subtraction.
     */
    fun groups(events: List<Event>, now: Instant, spanish: Boolean): List<RailGroup> {
        val todayKey = fresnoDateKey(now)
        val slots = ListingSlot.slots(events.sortedWith(listingOrder), todayKey, spanish, now)
        return relativeRail(slots, minuteOfDay(now), spanish = spanish, clock = DayClock(midnight(now), now))
    }
}

/**
 * Sorts the day's events into rail sections relative to [now]: what is on now,
 * what started recently and what's next, then continuations from an earlier
 * day and events without a listed time. Passed times collapse into two small
 * Earlier sections at the bottom, so a screenful still shows what matters now.
 * When [clock] is given it measures the minutes until a moment.
 */
fun relativeRail(
    events: List<ListingSlot>,
    now: Int,
    recentWindow: Int = 120,
    spanish: Boolean = false,
    clock: DayClock? = null,
): List<RailGroup> {
    // Continuations of a multi-day event that have no start time on this day.
    val continuing = events
        .filter { it.start == null && it.continuesFrom != null }
        .sortedBy { it.order }
    // Only continuations with a known end can be ongoing, because a null end becomes
    // Int.MIN_VALUE, which is never greater than now.
    val continuingOngoing = continuing.filter { (it.end ?: Int.MIN_VALUE) > now }
    val continuingOpenEnded = continuing.filter { it.end == null }
    // A null end becomes Int.MAX_VALUE, which keeps open-ended continuations out of this list for
    // any now below it. The list is mutable because the loop below also adds timed slots that have
    // already ended.
    val continuingFinished = continuing.filter { (it.end ?: Int.MAX_VALUE) <= now }.toMutableList()
    val ongoing = mutableListOf<ListingSlot>()
    // Already started, with no end time to compare.
    val started = mutableListOf<ListingSlot>()
    val upcoming = mutableListOf<ListingSlot>()
    // Sorting byStart keeps each bucket in start order, with ties broken by order; slots without a
    // start are skipped because continuing and noTime cover them.
    for (event in events.sortedWith(byStart)) {
        val itemStart = event.start ?: continue
        val itemEnd = event.end
        // The first matching branch wins, so an end at or before now marks a slot finished
        // whatever its start. At now 600, a slot 540–600 has finished, 540–660 is ongoing, 540
        // with no end has started, and 630 is upcoming.
        when {
            itemEnd != null && itemEnd <= now -> continuingFinished += event
            itemStart <= now && itemEnd != null -> ongoing += event
            itemStart <= now -> started += event
            else -> upcoming += event
        }
    }
    val noTime = events.filter { it.start == null && it.continuesFrom == null }.sortedBy { it.order }

    // Starts within the recent window stay near the top; older ones move to Earlier.
    val recent = started
        .filter { now - (it.start ?: now) <= recentWindow }
        .sortedWith(latestFirst)
    // With the default window of 120 at now 600, a start at 490 (110 minutes ago) is recent, while
    // one at 470 (130 minutes ago) lands here.
    val earlierStarted = started
        .filter { now - (it.start ?: now) > recentWindow }
        .sortedWith(latestFirst)

    fun pick(english: String, spanishText: String): String = TimeText.pick(spanish, english, spanishText)
    // Without a clock this is plain subtraction, so a moment already passed gives a negative
    // number.
    fun minutesUntil(moment: Int): Int = if (clock != null) clock.minutes(moment) else moment - now
    // With no clock, now 600 and end 690, this gives 90 minutes, shown as "1 h 30 left".
    fun left(end: Int): String = pick(
        "${TimeText.duration(minutesUntil(end))} left",
        "quedan ${TimeText.duration(minutesUntil(end))}",
    )

    val out = mutableListOf<RailGroup>()

    // Continuations from an earlier day that are still running.
    if (continuingOngoing.isNotEmpty()) {
        // Every slot here has a non-null end, so the fallback to now is not reached.
        val rows = continuingOngoing.map { event ->
            val end = event.end ?: now
            // An end on the same day reads as time left, while an end carrying a day label reads
            // as "till" that day and time.
            val remaining = if (event.endDayLabel == null) {
                left(end)
            } else {
                TimeText.till(end, event.endDayLabel, spanish)
            }
            RailRow(event, "${TimeText.from(event, spanish)} · $remaining", isPast = false)
        }
        // A single section holds all running continuations, and its moment is null because they
        // have no start today.
        out += RailGroup(
            RailGroup.Kind.ON_NOW, null, rows,
            title = pick("On now", "En curso"),
            detail = pick("from an earlier day", "desde un día anterior"),
            aside = null,
        )
    }
    // Events running now, one section per start moment.
    for ((moment, group) in groupedByStart(ongoing)) {
        val rows = group.map { event ->
            val end = event.end ?: now
            val remaining = if (event.endDayLabel == null) {
                left(end)
            } else {
                TimeText.till(end, event.endDayLabel, spanish)
            }
            RailRow(event, remaining, isPast = false)
        }
        // The detail reads like "since 9:05", with the Spanish article chosen from the hour, plus
        // a count when several events share the moment.
        out += RailGroup(
            RailGroup.Kind.ON_NOW, moment, rows,
            title = pick("On now", "En curso"),
            detail = pick(
                "since ",
                "desde ${TimeText.article(moment)} ",
            ) + TimeText.compactClock(moment) + atOnce(group.size, spanish),
            aside = null,
        )
    }
    // recent is sorted latestFirst and groupBy keeps first-seen key order, so the newest start
    // moment comes first.
    for ((moment, group) in groupedByStart(recent)) {
        val rows = group.map { RailRow(it, "", isPast = false) }
        // The aside negates minutesUntil, so a start 55 minutes before now reads as "55 min ago".
        out += RailGroup(
            RailGroup.Kind.STARTED, moment, rows,
            title = pick("Started", if (group.size == 1) "Empezó" else "Empezaron"),
            detail = TimeText.compactClock(moment) + atOnce(group.size, spanish),
            aside = pick(
                "${TimeText.duration(-minutesUntil(moment))} ago",
                "hace ${TimeText.duration(-minutesUntil(moment))}",
            ),
        )
    }
    // One upcoming section per start moment, with a countdown chip.
    for ((moment, group) in groupedByStart(upcoming)) {
        // Moments here are after now, so minutes is normally positive; the countdown texts also
        // raise anything below 1 to 1.
        val minutes = minutesUntil(moment)
        val together = if (group.size > 1) {
            pick("${group.size} at once", "${group.size} a la vez")
        } else {
            ""
        }
        // Screen-reader text, for example "Starts at 9:30 PM, in 1 hour 5 minutes, 2 at once".
        val spoken = pick("Starts at ", if (group.size == 1) "Empieza " else "Empiezan ") +
            TimeText.at(moment, spanish) + ", " + TimeText.spokenCountdown(minutes, spanish) +
            (if (together.isEmpty()) "" else ", $together")
        // A row shows "till" its end time, including the end's day label when it has one, or
        // nothing when the slot has no end.
        val rows = group.map { event ->
            val remaining = event.end?.let { end ->
                TimeText.till(end, event.endDayLabel, spanish)
            } ?: ""
            RailRow(event, remaining, isPast = false)
        }
        out += RailGroup(
            RailGroup.Kind.UPCOMING, moment, rows,
            title = TimeText.clock(moment, spanish),
            detail = together,
            aside = null,
            countdown = TimeText.countdown(minutes, spanish),
            spoken = spoken,
        )
    }
    // Open-ended continuations get the carried label, which without an end is just the "from"
    // phrase.
    if (continuingOpenEnded.isNotEmpty()) {
        out += RailGroup(
            RailGroup.Kind.CONTINUING,
            null,
            continuingOpenEnded.map { event ->
                RailRow(event, TimeText.carried(event, spanish), isPast = false)
            },
            title = pick("Continuing from an earlier day", "Desde un día anterior"),
            detail = TimeText.eventCount(continuingOpenEnded.size, spanish),
            aside = null,
        )
    }
    if (noTime.isNotEmpty()) {
        out += RailGroup(
            RailGroup.Kind.NO_TIME, null,
            noTime.map { RailRow(it, "", isPast = false) },
            title = pick("Time not listed", "Hora no indicada"),
            detail = TimeText.eventCount(noTime.size, spanish),
            aside = null,
        )
    }
    if (earlierStarted.isNotEmpty()) {
        out += RailGroup(
            RailGroup.Kind.EARLIER_STARTED,
            null,
            earlierStarted.map { event ->
                val spoken = "${pick("started ", "empezó ")}${TimeText.at(event.start ?: 0, spanish)}"
                // Each row names its own start, such as "started 9 AM"; the fallback 0 is not
                // reached because only timed slots enter started.
                RailRow(event, spoken, isPast = true)
            },
            title = pick("Earlier", "Antes"),
            detail = pick("started", if (earlierStarted.size == 1) "empezó" else "empezaron"),
            aside = null,
        )
    }
    // Continuations that ended come first, followed by timed slots that ended, in start order.
    if (continuingFinished.isNotEmpty()) {
        out += RailGroup(
            RailGroup.Kind.EARLIER_ENDED,
            null,
            continuingFinished.map { event ->
                val spoken = "${pick("ended ", "terminó ")}${TimeText.at(event.end ?: 0, spanish)}"
                // Every slot here has a non-null end, so the fallback 0 is not reached.
                RailRow(event, spoken, isPast = true)
            },
            title = pick("Earlier", "Antes"),
            detail = pick(
                "${continuingFinished.size} ended",
                if (continuingFinished.size == 1) "1 terminó" else "${continuingFinished.size} terminaron",
            ),
            aside = null,
        )
    }
    return out
}

/** ", N at once" suffix, only when more than one event shares the moment. */
private fun atOnce(count: Int, spanish: Boolean): String =
    if (count > 1) {
        // The leading comma lets callers append this directly after a time.
        TimeText.pick(
            spanish,
            ", $count at once",
            ", $count a la vez",
        )
    } else {
        ""
    }

/** Events sharing a clock moment, kept together in feed order. */
private fun groupedByStart(events: List<ListingSlot>): List<Pair<Int, List<ListingSlot>>> =
    events.filter { it.start != null }
        .groupBy { it.start!! }
        .map { it.key to it.value }

/**
 * Slots without a start sort last, and ties on start keep feed order.
 */
private val byStart = compareBy<ListingSlot>({ it.start ?: Int.MAX_VALUE }, { it.order })
/**
 * Newest start comes first, with ties keeping feed order.
 */
private val latestFirst = compareByDescending<ListingSlot> { it.start ?: 0 }.thenBy { it.order }
