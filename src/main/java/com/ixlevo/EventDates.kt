/*
 * Turns event records into calendar date keys, instants and display text, with every day reckoned
 * in fresnoZone. Date keys are yyyy-MM-dd strings, so comparing them as strings also orders them
 * by date. occurrenceDateKey chooses the shown day from the recurrence, the curated review dates
 * or the stored day, and rebuilds the year from the month-day when the source year is unknown.
 * timelineStart and timelineEnd join that day to the listed clocks through parseLocal. matchesDay,
 * continuesFrom and nextMatchingDay use those results to decide which days list an event, and
 * timeText and dateText build English or Spanish labels from them.
 */
package com.ixlevo

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The key follows the wall date in fresnoZone, which can differ from the UTC date of the same
 * instant.
 */
fun fresnoDateKey(instant: Instant): String = instant.atZone(fresnoZone).toLocalDate().toString()

fun fresnoToday(now: Instant = Instant.now()): LocalDate = now.atZone(fresnoZone).toLocalDate()

/**
 * Only keys that ManagedFeedDecoder.isCalendarDate accepts reach LocalDate.parse; any other key
 * gives null.
 */
private fun calendarDate(key: String): LocalDate? =
    if (ManagedFeedDecoder.isCalendarDate(key)) LocalDate.parse(key) else null

// Sunday = 1 through Saturday = 7.
fun swiftWeekday(day: LocalDate): Int = day.dayOfWeek.value % 7 + 1

/**
 * An empty weekdays set never matches. The validity bounds are compared as strings, which works
 * because both sides are yyyy-MM-dd keys. An ordinal is the week of the month: day 15 gives
 * (15-1)/7+1 = 3, the third such weekday of the month.
 */
fun Recurrence.matches(key: String): Boolean {
    val date = calendarDate(key) ?: return false
    if (weekdays.isEmpty()) return false
    if (validFrom != null && key < validFrom) return false
    if (validThrough != null && key > validThrough) return false
    return swiftWeekday(date) in weekdays && (ordinals.isEmpty() || ((date.dayOfMonth - 1) / 7) + 1 in ordinals)
}

/**
 * Tries today and the next 35 days (36 candidates) and returns the first match, or null when
 * nothing matches in that window.
 */
fun Recurrence.nextDateKey(now: Instant): String? {
    val today = fresnoToday(now)
    return (0L..35L).firstNotNullOfOrNull { offset ->
        val key = today.plusDays(offset).toString()
        key.takeIf { matches(it) }
    }
}

/**
 * startLocalDate wins; otherwise the startDate instant is converted to a key in fresnoZone.
 */
val Event.calendarDateKey: String?
    get() = startLocalDate ?: startDate?.let(::fresnoDateKey)

val Event.hasUnknownSourceYear: Boolean
    get() = dateBasis?.startsWith("user-assumed-") == true ||
        (sourceCalendarDate == null && sourceMonthDay != null && startLocalDate == null)

private fun Event.getBaseDay(): String? = sourceCalendarDate ?: calendarDateKey

/**
 * When an occurrenceTimes map exists, only that day's entry counts, and a missing day gives null
 * instead of falling back to startTime.
 */
fun Event.listedStartTime(day: String): String? =
    accuracy?.occurrenceTimes?.get(day)?.start ?: if (accuracy?.occurrenceTimes != null) null else startTime

fun Event.listedEndTime(day: String): String? =
    accuracy?.occurrenceTimes?.get(day)?.end ?: if (accuracy?.occurrenceTimes != null) null else endTime

/**
 * Precedence is recurrence, then curated review dates, then the stored day, then a day rebuilt in
 * the current year. For curated dates the earliest key on or after today wins: with keys March 1
 * and May 10 and today April 1, it returns May 10, and once May 10 has passed it still returns May
 * 10 as the last key.
 */
fun Event.occurrenceDateKey(now: Instant): String? {
    recurrence?.let { return it.nextDateKey(now) }
    review?.let { curated ->
        val base = getBaseDay()
        val all = (listOfNotNull(base) + curated.additionalDateKeys).sorted()
        val today = fresnoDateKey(now)
        return all.firstOrNull { it >= today } ?: all.lastOrNull()
    }
    if (!hasUnknownSourceYear) return getBaseDay()
    // takeLast(5) keeps the "MM-dd" part of a full key.
    val monthDay = sourceMonthDay ?: startLocalDate?.takeLast(5) ?: return null
    val inferred = "${fresnoToday(now).year}-$monthDay"
    return if (calendarDate(inferred) == null) null else inferred
}

/**
 * Recurring events have no end key, and curated events use endLocalDate unchanged.
 */
fun Event.occurrenceEndDateKey(now: Instant): String? {
    recurrence?.let { return null }
    review?.let { return endLocalDate }
    val baseEnd = endLocalDate ?: return null
    if (!hasUnknownSourceYear) return baseEnd
    val rolling = occurrenceDateKey(now) ?: return baseEnd
    val year = fresnoToday(now).year
    var normalized = "$year-${baseEnd.takeLast(5)}"
    // An end whose month-day falls before the rolled start moves into the next year, so a start of
    // 12-30 with an end of 01-02 gives an end in year+1.
    if (normalized < rolling) {
        normalized = "${year + 1}-${baseEnd.takeLast(5)}"
    }
    return if (calendarDate(normalized) == null) null else normalized
}

/**
 * Accepts only an exact "yyyy-MM-dd" day and a 24-hour "HH:mm" time. Any other width or any
 * non-numeric part returns null.
 */
fun parseLocal(day: String, time: String, zone: String?): Instant? {
    val dayParts = day.split("-")
    val time24 = time.split(":")
    if (dayParts.size != 3 || dayParts[0].length != 4 || dayParts[1].length != 2 || dayParts[2].length != 2 ||
        time24.size != 2 || time24[0].length != 2 || time24[1].length != 2
    ) return null

    val year = dayParts[0].toIntOrNull() ?: return null
    val month = dayParts[1].toIntOrNull() ?: return null
    val dayOfMonth = dayParts[2].toIntOrNull() ?: return null
    val hour = time24[0].toIntOrNull() ?: return null
    val minute = time24[1].toIntOrNull() ?: return null
    if (hour !in 0..23 || minute !in 0..59) return null

    // A zone id that ZoneId.of rejects falls back to fresnoZone instead of failing.
    val resolvedZone = zone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: fresnoZone
    val local = runCatching { LocalDateTime.of(year, month, dayOfMonth, hour, minute) }.getOrNull() ?: return null
    // A wall time inside a daylight-saving gap has no valid offset and returns null, so
    // ZonedDateTime.of never gets to shift it.
    if (resolvedZone.rules.getValidOffsets(local).isEmpty()) return null
    return ZonedDateTime.of(local, resolvedZone).toInstant()
}

fun Event.timelineStart(now: Instant): Instant? {
    if (recurrence != null) return null
    // A stored startDate is used as is only when its year is known.
    if (!hasUnknownSourceYear && startDate != null) return startDate
    val day = occurrenceDateKey(now) ?: return null
    val time = listedStartTime(day) ?: return null
    return parseLocal(day, time, sourceTimezone)
}

fun Event.timelineEnd(now: Instant): Instant? {
    if (!hasUnknownSourceYear && endDate != null) return endDate
    val start = timelineStart(now) ?: return null
    val day = occurrenceDateKey(now) ?: return null
    val time = listedEndTime(day) ?: return null
    val endDay = occurrenceEndDateKey(now) ?: day
    var end = parseLocal(endDay, time, sourceTimezone) ?: return null
    // With no explicit end date, an end clock earlier than the start, as in 22:00–01:00, is moved
    // one day later in fresnoZone.
    if (endLocalDate == null && end < start) end = end.atZone(fresnoZone).plusDays(1).toInstant()
    return end
}

/**
 * Recurrences and curated multi-date events match only their listed days. Other events match their
 * first day and any day their time span covers.
 */
fun Event.matchesDay(day: String, now: Instant): Boolean {
    recurrence?.let { return it.matches(day) }
    review?.let { curated ->
        if (curated.additionalDateKeys.isNotEmpty()) {
            return (listOfNotNull(getBaseDay()) + curated.additionalDateKeys).contains(day)
        }
    }
    val first = occurrenceDateKey(now) ?: return false
    // On today, an event that began on an earlier day stops matching once its end instant has
    // passed.
    if (first < day && day == fresnoDateKey(now)) {
        val end = timelineEnd(now)
        if (end != null && end <= now) return false
    }
    if (first == day) return true
    val start = timelineStart(now)
    val end = timelineEnd(now)
    if (start != null && end != null && end > start) {
        // Subtracting one second keeps an end at exactly midnight from counting the following day.
        return fresnoDateKey(start) <= day && day <= fresnoDateKey(end.minusSeconds(1))
    }
    val lastDay = occurrenceEndDateKey(now)
    return lastDay != null && first <= day && day <= lastDay
}

/**
 * A shared day is valid only if it is a real calendar date and a listed occurrence, not a day the
 * event merely spans.
 */
fun Event.validShareOccurrence(day: String): Boolean {
    if (calendarDate(day) == null) return false
    recurrence?.let { return it.matches(day) }
    if (day == getBaseDay()) return true
    return review?.additionalDateKeys?.contains(day) == true
}

/**
 * Returns the origin day when the event began before day. Recurring events and curated events with
 * extra dates never continue.
 */
fun Event.continuesFrom(day: String, now: Instant): String? {
    if (recurrence != null || (review?.additionalDateKeys?.isNotEmpty() == true)) return null
    val start = timelineStart(now)
    val continuationDay = start?.let(::fresnoDateKey) ?: occurrenceDateKey(now) ?: return null
    return continuationDay.takeIf { it < day }
}

/**
 * Checks days+1 candidates, from `from` through `from` plus days.
 */
fun Event.nextMatchingDay(from: LocalDate, days: Long, now: Instant): String? =
    (0..days).firstNotNullOfOrNull { offset ->
        from.plusDays(offset).toString().takeIf { matchesDay(it, now) }
    }

private fun locale(spanish: Boolean): Locale = if (spanish) Locale.forLanguageTag("es-MX") else Locale.US

/**
 * "19:30" becomes "7:30 PM" in the US locale. A value LocalTime can't parse is returned unchanged.
 */
fun displayClock(value: String, spanish: Boolean): String =
    runCatching {
        LocalTime.parse(value).format(DateTimeFormatter.ofPattern("h:mm a", locale(spanish)))
    }.getOrDefault(value)

/**
 * The year is added only when it differs from today's year. Setting relative to false suppresses
 * Today and Tomorrow.
 */
fun dayLabel(key: String, spanish: Boolean, today: LocalDate, weekday: Boolean = true, relative: Boolean = true): String {
    val date = calendarDate(key) ?: return key
    if (relative && date == today) return if (spanish) "Hoy" else "Today"
    if (relative && date == today.plusDays(1)) return if (spanish) "Mañana" else "Tomorrow"
    val pattern = buildString {
        append(if (weekday) if (spanish) "EEE d 'de' MMM" else "EEE, MMM d" else if (spanish) "d 'de' MMM" else "MMM d")
        if (date.year != today.year) append(" yyyy")
    }
    return date.format(DateTimeFormatter.ofPattern(pattern, locale(spanish)))
}

/**
 * True when any semicolon-separated part of the English time label holds a digit and doesn't start
 * with "doors". timeText then leaves out the Doors fallback.
 */
private val Event.nameLeadsWithProgramTime: Boolean
    get() {
        val english = review?.timeLabel?.english ?: return false
        return english.split(";").any { segment ->
            val value = segment.trim().lowercase(Locale.ROOT)
            !value.startsWith("doors") && value.any(Char::isDigit)
        }
    }

private fun fresnoClock(instant: Instant): String =
    instant.atZone(fresnoZone).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * A per-day time map is used exclusively once present, and startDate is read in fresnoZone only
 * when no startTime exists.
 */
fun Event.startClock(day: String?): String? = when {
    isDateOnly -> null
    accuracy?.occurrenceTimes != null -> day?.let { accuracy.occurrenceTimes[it]?.start }
    startTime != null -> startTime
    startDate != null -> fresnoClock(startDate)
    else -> null
}

fun Event.endClock(day: String?): String? = when {
    isDateOnly -> null
    accuracy?.occurrenceTimes != null -> day?.let { accuracy.occurrenceTimes[it]?.end }
    else -> endTime
}

/**
 * A continued day reads "Continues from <origin>", with the end clock when the event ends on that
 * day, or the end date and clock when it ends later.
 */
fun Event.timeText(day: String?, spanish: Boolean, now: Instant, continuation: Boolean = true): String {
    var activeDay = day
    if (activeDay != null && continuation) {
        continuesFrom(activeDay, now)?.let { origin ->
            val today = fresnoToday(now)
            val prefix = if (spanish) "Continúa desde " else "Continues from "
            val through = timelineEnd(now)
            val untilText = when {
                through != null && fresnoDateKey(through) == activeDay -> displayClock(fresnoClock(through), spanish)
                through != null && fresnoDateKey(through) > activeDay -> {
                    "${dayLabel(fresnoDateKey(through), spanish, today, relative = false)}, ${displayClock(fresnoClock(through), spanish)}"
                }
                else -> endClock(activeDay)?.let { displayClock(it, spanish) }
            }
            val untilSuffix = untilText?.let { (if (spanish) " · hasta " else " · until ") + it }.orEmpty()
            return prefix + dayLabel(origin, spanish, today, relative = false) + untilSuffix
        }
    }
    // With continuation off, a continued day is replaced by the occurrence day, so the clocks come
    // from the first day.
    activeDay = (if (activeDay != null && !continuation && continuesFrom(activeDay, now) != null) {
        null
    } else {
        activeDay
    }) ?: occurrenceDateKey(now)
    val start = startClock(activeDay) ?: return when {
        // The doors time is shown only when no other timing source exists at all.
        !isDateOnly && startTime == null && startDate == null && accuracy?.occurrenceTimes == null && recurrence == null &&
            doorsTime != null && !nameLeadsWithProgramTime -> {
            (if (spanish) "Puertas " else "Doors ") + displayClock(doorsTime, spanish)
        }
        spanish -> "Hora no indicada"
        else -> "Time not listed"
    }
    val end = endClock(activeDay)
    return displayClock(start, spanish) + if (end != null) "–${displayClock(end, spanish)}" else ""
}

/**
 * A recurrence uses its own label. Otherwise the first day is shown, widened to a range when the
 * end falls on another day, unless the event only runs into the next early morning.
 */
fun Event.dateText(spanish: Boolean, now: Instant, relative: Boolean = true): String {
    recurrence?.let { return it.label.text(spanish) }
    val today = fresnoToday(now)
    fun label(key: String) = dayLabel(key, spanish, today, relative = relative)
    val day = occurrenceDateKey(now) ?: return startDate?.let { label(fresnoDateKey(it)) } ?: if (spanish) "Fecha desconocida" else "Date unknown"
    val previousDayText = label(day)
    val continuationEnd = occurrenceEndDateKey(now)
    if (continuationEnd != null && continuationEnd != day && !endsOvernight()) return "$previousDayText – ${label(continuationEnd)}"
    if (endDate != null && !hasUnknownSourceYear && fresnoDateKey(endDate) != day && !endsOvernight()) return "$previousDayText – ${label(fresnoDateKey(endDate))}"
    return previousDayText
}

/**
 * Applies only when the end key is exactly one day after the start key. Start 22:00 (1320) with
 * end 02:00 (120) becomes 1560 ≤ 1800, so it is overnight; end 07:00 gives 1860, so it is not.
 */
fun Event.endsOvernight(): Boolean {
    val day = calendarDateKey ?: return false
    val end = endLocalDate ?: return false
    val start = calendarDate(day) ?: return false
    if (start.plusDays(1).toString() != end) return false
    fun minutes(time: String?): Int? = time?.split(":")?.takeIf { it.size == 2 }?.let {
        val hour = it[0].toIntOrNull() ?: return null
        val minute = it[1].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) null else hour * 60 + minute
    }
    val startMinute = minutes(startTime) ?: return false
    var endMinute = minutes(this.endTime) ?: return false
    // Only an end clock earlier than the start, and no later than 06:00 the next day, counts as overnight.
    if (endMinute < startMinute) endMinute += 24 * 60 else return false
    return endMinute <= 30 * 60
}

/**
 * Blank entries are dropped after trimming, and duplicates are removed while the first-seen order
 * is kept.
 */
fun Event.notices(spanish: Boolean): List<String> =
    listOf(
        review?.disclaimer?.text(spanish),
        review?.timeLabel?.text(spanish)?.let(EventDisplayText::schedule),
        accuracy?.timeNotice?.text(spanish),
    )
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .distinct()
