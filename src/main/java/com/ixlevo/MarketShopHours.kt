package com.ixlevo

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlin.math.max

/**
 * Weekly hours indexed by weekday, plus per-date overrides keyed by ISO date strings such as
 * "2024-05-01".
 */
data class MarketShopHours(
    val weekly: List<List<MarketShopPeriod>>,
    val special: Map<String, List<MarketShopPeriod>>,
) {
    /** Special dates override the regular weekly schedule. */
    fun periods(day: LocalDate): List<MarketShopPeriod>? {
        special[day.toString()]?.let { return it }
        // A null result means no schedule is known for that day, which availability reports as
        // UNKNOWN.
        val zeroDay = swiftWeekday(day) - 1
        return weekly.getOrNull(zeroDay)
    }

    fun availability(
        now: Instant,
        closingSoonMinutes: Int = 45,
        openingSoonMinutes: Int = 30,
    ): MarketShopAvailability {
        val today = fresnoToday(now)
        val rawSpans = mutableListOf<Pair<Instant, Instant>>()
        // Starting one day back catches yesterday's overnight period running into today. Looking
        // ahead lets the next opening be found.
        for (offset in -1L..8L) {
            val day = today.plusDays(offset)
            for (period in periods(day).orEmpty()) {
                val start = instant(day, period.open) ?: continue
                val endDay = if (period.overnight) day.plusDays(1L) else day
                val end = instant(endDay, period.close, closing = true) ?: continue
                // An overnight period stops at midnight when the next day has special hours.
                val boundedEnd = if (
                    period.overnight && special.containsKey(endDay.toString())
                ) {
                    minOf(end, endDay.atStartOfDay(fresnoZone).toInstant())
                } else {
                    end
                }
                // A close at or before the open without the overnight flag yields no span.
                if (boundedEnd > start) rawSpans += start to boundedEnd
            }
        }
        // Sorting by start lets one pass merge spans. A close equal to the next open joins into
        // one span.
        rawSpans.sortBy { it.first }

        // Merge overlapping or touching spans.
        val spans = mutableListOf<Pair<Instant, Instant>>()
        for (span in rawSpans) {
            val previous = spans.lastOrNull()
            if (previous != null && span.first <= previous.second) {
                spans[spans.lastIndex] =
                    previous.first to maxOf(previous.second, span.second)
            } else {
                spans += span
            }
        }

        // Negative windows clamp to zero. For example, 45 minutes becomes 2700 seconds.
        val closingSoon = max(0, closingSoonMinutes) * 60L
        val openingSoon = max(0, openingSoonMinutes) * 60L
        spans.firstOrNull { now >= it.first && now < it.second }?.let { current ->
            val remaining = current.second.epochSecond - now.epochSecond
            return if (remaining <= closingSoon) {
                MarketShopAvailability.CLOSING_SOON
            } else {
                MarketShopAvailability.OPEN
            }
        }

        // UNKNOWN applies only when not inside a span.
        if (periods(today) == null) return MarketShopAvailability.UNKNOWN
        val next = spans.firstOrNull { it.first > now }
        if (next != null && next.first.epochSecond - now.epochSecond <= openingSoon) {
            return MarketShopAvailability.OPENING_SOON
        }
        return MarketShopAvailability.CLOSED
    }

    companion object {
        fun instant(
            day: LocalDate,
            time: String,
            closing: Boolean = false,
        ): Instant? {
            // Anything other than "H:mm" within range returns null, and the period is skipped.
            val parts = time.split(":").map { it.toIntOrNull() ?: return null }
            if (parts.size != 2 || parts[0] !in 0..23 || parts[1] !in 0..59) return null
            val local = day.atTime(LocalTime.of(parts[0], parts[1]))
            val zoned = ZonedDateTime.ofLocal(local, fresnoZone, null)
            // At a daylight-saving overlap, opens take the earlier instant and closes the later
            // one, so the span is as long as possible.
            return if (closing) zoned.withLaterOffsetAtOverlap().toInstant()
            else zoned.withEarlierOffsetAtOverlap().toInstant()
        }

        fun describe(periods: List<MarketShopPeriod>?, spanish: Boolean): String =
            when {
                // Null (unknown) and empty (closed) are shown differently.
                periods == null -> MarketText.hoursUnavailable(spanish)
                periods.isEmpty() -> MarketText.closed(spanish)
                else -> periods.joinToString(" · ") { period ->
                    "${clock(period.open)}–${clock(period.close)}" +
                        if (period.overnight) MarketText.plusOneDay(spanish) else ""
                }
            }

        /**
         * For example, "13:05" becomes "1:05 PM" and "00:30" becomes "12:30 AM". Input it can't
         * parse is returned unchanged.
         */
        fun clock(value: String): String {
            val parts = value.split(":")
            val hour = parts.getOrNull(0)?.toIntOrNull()
            val minute = parts.getOrNull(1)?.toIntOrNull()
            if (parts.size != 2 || hour == null || minute == null ||
                hour !in 0..23 || minute !in 0..59
            ) {
                return value
            }
            val suffix = if (hour < 12) "AM" else "PM"
            val display = hour % 12
            return "%d:%02d %s".format(if (display == 0) 12 else display, minute, suffix)
        }

        fun isSameFresnoDay(day: LocalDate, now: Instant): Boolean =
            day == fresnoToday(now)
    }
}
