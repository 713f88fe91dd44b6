package com.ixlevo

import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import kotlin.math.ceil
import kotlin.math.floor

class DayClock(private val midnight: Instant, private val now: Instant) {

    /**
     * Whole minutes (rounded up) from [now] until the Fresno wall-clock time that lies
     * [minute] minutes after the start of [midnight]'s day. A time falling in a DST gap
     * resolves to the instant of that transition.
     */
    fun minutes(minute: Int): Int {
        // Floor division maps negative minutes to earlier days: -30 gives dayOffset -1 and
        // minuteOfDay 1410, which is 23:30 the previous day.
        val dayOffset = floor(minute.toDouble() / 1440).toInt()
        val minuteOfDay = minute - dayOffset * 1440
        val time = midnight.atZone(fresnoZone).toLocalDate().plusDays(dayOffset.toLong())
            .atTime(minuteOfDay / 60, minuteOfDay % 60)
        val instant = fresnoZone.rules.getTransition(time)?.takeIf { it.isGap }?.instant
            ?: ZonedDateTime.ofLocal(time, fresnoZone, null).toInstant()
        // 6e10 ns is one minute. Rounding up counts any partial minute left as a whole one.
        return ceil(Duration.between(now, instant).toNanos() / 6e10).toInt()
    }
}
