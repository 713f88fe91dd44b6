package com.ixlevo

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.Locale.US

/**
 * Date and time strings for the saved lists, in English (en-US) or Spanish (es-MX).
 * `HH:MM` times render as `h:mm AM/PM`; anything else passes through as given.
 */
object SavedDates {
    private val esWeekdays = mapOf(
        DayOfWeek.SUNDAY to "Domingo", DayOfWeek.MONDAY to "Lunes",
        DayOfWeek.TUESDAY to "Martes", DayOfWeek.WEDNESDAY to "Miércoles",
        DayOfWeek.THURSDAY to "Jueves", DayOfWeek.FRIDAY to "Viernes",
        DayOfWeek.SATURDAY to "Sábado"
    )

    /** Capitalized weekday name. */
    fun weekday(day: LocalDate, spanish: Boolean): String = if (spanish) {
        esWeekdays.getValue(day.dayOfWeek)
    } else {
        // Formats the enum name, so "MONDAY" becomes "Monday"; US locale keeps the casing
        // independent of the default locale.
        day.dayOfWeek.name.lowercase(US).replaceFirstChar { it.titlecase(US) }
    }

    /** "Mon 1-2" style label, unpadded. */
    fun iosLabel(day: LocalDate, spanish: Boolean): String =
        "${weekday(day, spanish)} ${day.monthValue}-${day.dayOfMonth}"

    /** 24-hour "22:30" → "10:30 PM"; anything that isn't exactly HH:MM passes through. */
    fun iosClock(hhmm: String): String {
        val parts = hhmm.split(":")
        // Both parts must be exactly two characters, so "9:30" or "22:5" pass through unchanged,
        // unlike minutesOf, which accepts one-digit hours.
        if (parts.size != 2 || parts[0].length != 2 || parts[1].length != 2) return hhmm
        val hour = parts[0].toIntOrNull() ?: return hhmm
        val minute = parts[1].toIntOrNull() ?: return hhmm
        if (hour !in 0..23 || minute !in 0..59) return hhmm
        // Maps 0 to 12 AM and 12 to 12 PM; for example, 22 gives 22 % 12 = 10, so "10:30 PM".
        val h12 = hour % 12 + if (hour % 12 == 0) 12 else 0
        // US locale keeps the digits ASCII whatever the default locale is.
        return "%d:%02d %s".format(US, h12, minute, if (hour < 12) "AM" else "PM")
    }

    /** Instant clock in Fresno time. */
    fun instantClock(instant: Instant, spanish: Boolean): String {
        val pattern = DateTimeFormatter.ofPattern(
            "h:mm a",
            if (spanish) Locale.forLanguageTag("es-MX") else US
        )
        return instant.atZone(fresnoZone).format(pattern)
    }

    private fun parseDay(key: String): LocalDate? = try {
        LocalDate.parse(key)
    } catch (e: Throwable) {
        null
    }

    private fun fresnoDay(instant: Instant): LocalDate =
        instant.atZone(fresnoZone).toLocalDate()

    /** The event's date or date range, "Today" for today's single date. */
    fun savedDate(e: Event, spanish: Boolean, now: Instant): String {
        // A recurrence label takes precedence over every date field.
        e.recurrence?.let { return it.label.text(spanish) }
        val startKey = e.occurrenceDateKey(now)
        val start = startKey?.let(::parseDay)
        if (start != null) {
            val s = iosLabel(start, spanish)
            e.occurrenceEndDateKey(now)?.let { endKey ->
                parseDay(endKey)?.let { end ->
                    val range = end != start && !e.endsOvernight()
                    if (range) return "$s – ${iosLabel(end, spanish)}"
                }
            }
            // An end date whose source year is unknown isn't used for the range.
            e.endDate?.takeIf { !e.hasUnknownSourceYear && !e.endsOvernight() }?.let { end ->
                val day = fresnoDay(end)
                if (day != start) return "$s – ${iosLabel(day, spanish)}"
            }
            // "Today" is reached only when no range was returned above.
            if (start == fresnoToday(now)) return if (spanish) "Hoy" else "Today"
            return s
        }
        // Reached when there is no occurrence key or it doesn't parse; this path never yields
        // "Today".
        e.startDate?.let { startInstant ->
            val startDay = fresnoDay(startInstant)
            val s = iosLabel(startDay, spanish)
            e.endDate?.let { endInstant ->
                val endDay = fresnoDay(endInstant)
                if (endDay != startDay) return "$s – ${iosLabel(endDay, spanish)}"
            }
            return s
        }
        return if (spanish) "Fecha desconocida" else "Date unknown"
    }

    // MARK: - The time the second line shows

    /** Minutes past midnight for an "H:MM" time, or null when it isn't one. */
    private fun minutesOf(time: String): Int? {
        val parts = time.split(":")
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null
        return hour * 60 + minute
    }

    /** A doors time as a clock: through TimeText, else as an ISO time, else as given. */
    private fun doorsClock(doors: String, spanish: Boolean): String {
        // Handles "H:MM"; LocalTime.parse then covers forms with seconds such as "19:30:00".
        minutesOf(doors)?.let { TimeText.clock(it, spanish) }?.let { return it }
        return try {
            LocalTime.parse(doors).format(DateTimeFormatter.ofPattern("h:mm a", US))
        } catch (e: Throwable) {
            doors
        }
    }

    /** True when a clause of the English time label, other than a doors clause, contains a digit. */
    private fun getLabelNamesAProgramTime(event: Event): Boolean {
        val english = event.review?.timeLabel?.english ?: return false
        english.split(";").forEach { raw ->
            val clause = raw.trim().lowercase(Locale.ROOT)
            // Doors clauses are skipped so a doors time alone doesn't count as a program time.
            if (clause.startsWith("doors")) return@forEach
            if (clause.any { it.isDigit() }) return true
        }
        return false
    }

    /**
     * The time notice: a notice beginning "Start time unconfirmed" shows the doors time
     * instead, any other notice shows as written. Without a notice or any start time, the
     * doors time shows unless the time label already names a time.
     */
    fun timeNotice(e: Event, spanish: Boolean): String? {
        e.accuracy?.timeNotice?.let { text ->
            if (text.english.startsWith("Start time unconfirmed")) {
                val clock = e.doorsTime?.let { doorsClock(it, spanish) }
                // Null when there is no doors time, so an unconfirmed start shows nothing after
                // the date.
                return clock?.let { "${if (spanish) "Puertas" else "Doors"} $it" }
            }
            return text.text(spanish)
        }
        // The doors time is a last resort, shown only when no other source gives a time.
        if (e.startTime != null || e.startDate != null) return null
        if (e.accuracy?.occurrenceTimes != null || e.recurrence != null) return null
        if (getLabelNamesAProgramTime(e)) return null
        return e.doorsTime?.let {
            "${if (spanish) "Puertas" else "Doors"} ${doorsClock(it, spanish)}"
        }
    }

    /**
     * The second line for a saved row: the date, then the time or notice after a bullet,
     * then the past suffix.
     */
    fun savedDateLine(e: Event, spanish: Boolean, now: Instant, past: Boolean): String {
        val base = savedDate(e, spanish, now)
        val timeLabel = e.review?.timeLabel?.text(spanish)
        // A present notice decides the time part even when timeNotice returns null, in which case
        // no bullet is shown.
        val notice = if (e.accuracy?.timeNotice != null) {
            timeNotice(e, spanish)
        } else when {
            // An empty schedule gives null here rather than falling through to startTime.
            !timeLabel.isNullOrEmpty() -> EventDisplayText.schedule(timeLabel).takeIf { it.isNotEmpty() }
            e.startTime != null ->
                "${iosClock(e.startTime)}${e.endTime?.let { "–${iosClock(it)}" } ?: ""}"
            e.startDate != null ->
                "${instantClock(e.startDate, spanish)}${e.endDate?.let { "–${instantClock(it, spanish)}" } ?: ""}"
            else -> timeNotice(e, spanish)
        }
        return base + (notice?.let { " • $it" } ?: "") + if (past) SavedListText.pastSuffix(spanish) else ""
    }

    /** A grouped occurrence row's line: the day and that day's own time, else [savedDateLine].
     *  With relative=false, a leading "Today" is replaced by the day's date. */
    fun occurrenceLine(
        e: Event,
        day: String,
        scoped: Boolean,
        spanish: Boolean,
        now: Instant,
        relative: Boolean = true,
        past: Boolean = false
    ): String {
        val pastSuffix = if (past) SavedListText.pastSuffix(spanish) else ""
        // An unparseable day key falls back to the event's whole line.
        val date = parseDay(day) ?: return savedDateLine(e, spanish, now, past)
        val hoy = if (spanish) "Hoy" else "Today"
        if (!scoped) {
            val line = savedDateLine(e, spanish, now, past)
            // Only savedDate's single-day case starts with "Today", so the swap keeps whatever
            // follows the prefix.
            return if (!relative && line.startsWith(hoy)) {
                iosLabel(date, spanish) + line.removePrefix(hoy)
            } else {
                line
            }
        }
        val dayLabel = if (relative && date == fresnoToday(now)) hoy else iosLabel(date, spanish)
        // With occurrence times, only that day's listed times count; a day without one shows no
        // time rather than startTime.
        val time = if (e.accuracy?.occurrenceTimes != null) {
            e.listedStartTime(day)?.let { start ->
                " • ${iosClock(start)}${e.listedEndTime(day)?.let { "–${iosClock(it)}" } ?: ""}"
            } ?: ""
        } else {
            e.startTime?.let { " • ${iosClock(it)}${e.endTime?.let { end -> "–${iosClock(end)}" } ?: ""}" }
                ?: ""
        }
        return dayLabel + time + pastSuffix
    }

    /** The line through TimeText.keptWhole, with a zero-width space after each en dash
     *  that is followed by a digit. */
    fun shownLine(line: String): String = TimeText.keptWhole(line)
        .replace(Regex("–(?=\\d)"), "–\u200B")

    /**
     * Browsing header for a day: "Today", "Tomorrow — Tuesday", a bare weekday within the
     * week, "Next Thursday" the week after, and a full date such as "Saturday, July 4th" beyond.
     */
    fun browsingDayLabel(day: LocalDate, today: LocalDate, spanish: Boolean): String {
        // Negative for past days, which fall through to the full-date branches, as do days 14 and
        // beyond.
        val days = ChronoUnit.DAYS.between(today, day)
        val name = weekday(day, spanish)
        return when {
            days == 0L -> if (spanish) "Hoy" else "Today"
            days == 1L -> (if (spanish) "Mañana — " else "Tomorrow — ") + name
            days in 2..6 -> name  // bare near weekday = this week
            // Weekday names come capitalized, so the Spanish form is lowercased after "Próximo",
            // giving "Próximo jueves".
            days in 7..13 -> if (spanish) "Próximo ${name.lowercase(Locale.forLanguageTag("es"))}" else "Next $name"
            spanish -> day.format(
                DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale.forLanguageTag("es-MX"))
            )
            else -> {
                val dayOfMonth = day.dayOfMonth
                val suffix = when {
                    // Checked before the last-digit rules so 11, 12 and 13 take "th" while 21
                    // takes "st"; dayOfMonth never exceeds 31, so % 100 leaves it unchanged.
                    dayOfMonth % 100 in 11..13 -> "th"
                    dayOfMonth % 10 == 1 -> "st"
                    dayOfMonth % 10 == 2 -> "nd"
                    dayOfMonth % 10 == 3 -> "rd"
                    else -> "th"
                }
                "${day.format(DateTimeFormatter.ofPattern("EEEE, MMMM", US))} $dayOfMonth$suffix"
            }
        }
    }
}
