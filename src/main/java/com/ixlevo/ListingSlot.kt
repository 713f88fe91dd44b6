package com.ixlevo

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

/**
 * A listing's place within the drawn day: where a row starts, where it ends, and which day
 * labels to show. All day-keys are civil calendar dates (yyyy-MM-dd).
 *
 * Time fields are minutes past the drawn day's midnight, so an event running past midnight lands
 * past 1440 rather than wrapping to the early hours (22:00→02:00 is start 1320, end 1560).
 */
data class ListingSlot(
    val id: String,
    val order: Int,
    val title: String,
    val start: Int?,
    val end: Int?,
    val continuesFrom: String? = null,
    val beganLabel: String? = null,
    /** The label of the day a run ends on when it runs past the drawn day; null → the row shows
     *  no "→ <day>" suffix. */
    val endDayLabel: String? = null,
) {
    companion object {
        /** The end minute past which a same-day run is labeled with the day it ends on. */
        const val OVERNIGHT_END = 30 * 60 // 1800

        /** "HH:mm" → minutes since midnight; null if the string is missing or malformed. */
        fun minutes(time: String?): Int? {
            if (time == null) return null
            // Empty pieces are dropped before counting, so "9::30" still yields two parts and
            // "7:05" gives 425.
            val parts = time.split(':').filter { it.isNotEmpty() }
            if (parts.size != 2) return null

            val h = swiftInt(parts[0]) ?: return null
            val m = swiftInt(parts[1]) ?: return null
            // Hours run 0 to 23 only, so "24:00" returns null rather than 1440.
            if (h < 0 || h >= 24) return null
            if (m < 0 || m >= 60) return null
            return h * 60 + m
        }

        /** Minutes past the drawn day's midnight. */
        fun minutes(instant: Instant, dayKey: String): Int? {
            // A time on a later Fresno date lands past 1440 (01:30 next day is 1530); an earlier
            // date goes negative.
            val elapsedDays = daysBetween(dayKey, fresnoDateKey(instant)) ?: return null
            val cal = instant.atZone(fresnoZone)
            return elapsedDays * 1440 + cal.hour * 60 + cal.minute
        }

        /**
         * The slots of [events] on [dayKey]. `now` feeds the recurrence horizon math; tests pin
         * it to a fixed instant for determinism.
         */
        fun slots(events: List<Event>, dayKey: String, spanish: Boolean, now: Instant): List<ListingSlot> {
            return events.mapIndexed { i, event ->
                val title = event.title.text(spanish)
                val began = beganOn(event, dayKey, now)
                if (began != dayKey) {
                    // The end is measured against the drawn day; an end at or before its midnight
                    // drops to null.
                    val end = event.timelineEnd(now)?.let { minutes(it, dayKey) }?.takeIf { it > 0 }
                    return@mapIndexed ListingSlot(
                        id = event.id,
                        order = i,
                        title = title,
                        start = null,
                        end = end,
                        continuesFrom = began,
                        beganLabel = dayWords(began, dayKey, spanish),
                        endDayLabel = if (end != null && end >= 1440) dayWords(dayKey, end / 1440, spanish) else null,
                    )
                }
                var start = minutes(event.listedStartTime(dayKey))
                var end = minutes(event.listedEndTime(dayKey))
                if (start != null && end != null) {
                    // A one-off run that ends on a later day carries its full length to that day;
                    // otherwise an end at or before the start wraps past midnight.
                    val through = if (event.recurrence == null) event.occurrenceEndDateKey(now) else null
                    // Keys in yyyy-MM-dd form compare correctly as strings, so only a through-date
                    // after the drawn day adds days.
                    val spanDays = if (through == null || through <= dayKey) null else daysBetween(dayKey, through)
                    when {
                        // Example: 20:00 to 23:00 through the next day gives end 1380 + 1440 =
                        // 2820.
                        spanDays != null -> end += spanDays * 1440
                        // Example: 22:00 to 02:00 gives end 120 + 1440 = 1560; an equal start and
                        // end becomes a full day.
                        end <= start -> end += 1440
                    }
                } else if (start == null) {
                    // A timeline start on another Fresno day is ignored, leaving the row without
                    // times.
                    val timeline = event.timelineStart(now)?.takeIf { fresnoDateKey(it) == dayKey }
                    val started = timeline?.let { minutes(it, dayKey) }
                    when {
                        started != null -> {
                            start = started
                            val instantEnd = event.timelineEnd(now)?.let { minutes(it, dayKey) }
                            // An instant end at or before the start is dropped rather than shown
                            // as a negative run.
                            end = if (instantEnd != null && instantEnd > started) instantEnd else null
                        }
                        else -> end = null
                    }
                } else {
                    end = null
                }
                // Without a start the row carries only its title and no end label.
                if (start == null) return@mapIndexed ListingSlot(event.id, i, title, null, null)
                // A run lasting a full day or more, or ending past OVERNIGHT_END, names its end day.
                val endDayLabel =
                    if (end != null && (end - start >= 1440 || end > OVERNIGHT_END)) dayWords(dayKey, end / 1440, spanish) else null
                // Example: start 1320, end 1860 is past OVERNIGHT_END, and 1860 / 1440 = 1 names
                // the next day; end 1560 gets no label.
                ListingSlot(event.id, i, title, start, end, endDayLabel = endDayLabel)
            }
        }

        /**
         * The pattern rejects spaces and other characters; toIntOrNull still gives null on
         * overflow.
         */
        private fun swiftInt(s: String): Int? {
            // Swift Int(s) accepts an optional single leading +/- then digits, nothing else.
            val unsigned = if (s.matches(Regex("^[+-]?[0-9]+$"))) s.toIntOrNull() else null
            return unsigned
        }

        /** The validated calendar date, or null — a malformed key shows nothing instead of
         *  crashing. */
        private fun calendarDate(key: String): LocalDate? =
            if (ManagedFeedDecoder.isCalendarDate(key)) LocalDate.parse(key) else null

        /** Day difference between two keys; null if either is bad. */
        private fun daysBetween(from: String, to: String): Int? {
            val a = calendarDate(from) ?: return null
            val b = calendarDate(to) ?: return null
            return ChronoUnit.DAYS.between(a, b).toInt()
        }

        // — Listing labels. A row names the weekday it belongs to ("Sunday"), or the date
        // ("May 17") once it's more than six days away — and a stretch's far end says where it runs onto.

        /** The label for [key] as seen from [dayKey]: a weekday name, or a date when far off. */
        private fun dayWords(key: String, dayKey: String, spanish: Boolean): String? {
            val date = calendarDate(key) ?: return null
            val span = daysBetween(key, dayKey) ?: return null
            // Within six days either way a weekday name is shown; farther off the date is shown.
            if (abs(span) <= 6) {
                val weekdays = if (spanish) spanishWeekdays else englishWeekdays
                // The lists start at Sunday, so swiftWeekday's result is shifted down by one to
                // index them.
                return weekdays[swiftWeekday(date) - 1]
            }
            val formatter = DateTimeFormatter.ofPattern(
                if (spanish) "d 'de' MMMM" else "MMM d",
                if (spanish) Locale.forLanguageTag("es-MX") else Locale.US,
            )
            return date.format(formatter)
        }

        private fun dayWords(dayKey: String, plus: Int, spanish: Boolean): String? {
            val base = calendarDate(dayKey) ?: return null
            // The shifted date is labeled as seen from the drawn day, so one day ahead gives its
            // weekday.
            return dayWords(base.plusDays(plus.toLong()).toString(), dayKey, spanish)
        }

        private val englishWeekdays = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
        private val spanishWeekdays = listOf("domingo", "lunes", "martes", "miércoles", "jueves", "viernes", "sábado")

        /**
         * The day a stretch's line reads "since": its first occurrence day when that lies before
         * the render day. A recurring pattern is the render day's own occurrence by definition.
         */
        private fun beganOn(event: Event, dayKey: String, now: Instant): String {
            if (event.recurrence != null) return dayKey
            val candidates = (listOfNotNull(event.sourceCalendarDate ?: event.calendarDateKey)) +
                (event.review?.additionalDateKeys ?: emptyList())
            // A render day that is one of the event's own dates began here.
            if (dayKey in candidates) return dayKey
            val began = event.occurrenceDateKey(now)
            // Only an earlier occurrence becomes the "since" day; a later or missing one falls
            // back to the drawn day.
            return if (began != null && began < dayKey) began else dayKey
        }
    }
}
