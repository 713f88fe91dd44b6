package com.ixlevo

import java.time.Duration
import java.time.Instant
import kotlin.math.ceil

/**
 * The countdown surfaced on the map timeline, derived from the events shown.
 */
sealed interface MapCountdown {
    /** The map should say NOW. */
    data object Now : MapCountdown

    /** Whole minutes (rounded up) to the next start. */
    data class Minutes(val value: Int) : MapCountdown

    fun label(spanish: Boolean): String = when (this) {
        Now -> if (spanish) "AHORA" else "NOW"
        is Minutes -> TimeText.countdown(value, spanish)
    }

    /**
     * Fully spoken one-line value.
     */
    fun spoken(spanish: Boolean): String = when (this) {
        Now -> if (spanish) "Ocurre ahora" else "Happening now"
        is Minutes -> (if (spanish) "Empieza " else "Starts ") +
            TimeText.spokenCountdown(value, spanish)
    }

    companion object {
        fun resolve(events: List<Event>, now: Instant): MapCountdown? {
            // An event in its recent phase means the pill should say NOW.
            if (events.any { it.mapTimelinePhase(now) == MapTimelinePhase.RECENT }) return Now
            val next = events.mapNotNull { it.timelineStart(now) }
                .filter { it > now }
                .minOrNull() ?: return null
            // Rounds up, so any part of a minute counts as a whole one: 90 seconds gives 1.5,
            // shown as 2. Only starts strictly after now reach here.
            val minutes = ceil(Duration.between(now, next).toNanos() / 60_000_000_000.0).toInt()
                .coerceAtLeast(1)
            // Starts more than 1,440 minutes (24 hours) away give no countdown at all.
            return if (minutes > 24 * 60) null else Minutes(minutes)
        }
    }
}
