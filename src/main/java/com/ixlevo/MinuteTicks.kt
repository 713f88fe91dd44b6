package com.ixlevo

import java.time.Instant

object MinuteTicks {
    const val LATENESS_MILLIS = 50L

    // Time until just after the next full minute.
    fun delayMillis(now: Instant): Long {
        val millisecond = Math.floorMod(now.toEpochMilli(), 60_000L)
        // At 12:00:59.950 this gives 60000 - 59950 + 50 = 100 ms.
        return 60_000L - millisecond + LATENESS_MILLIS
    }
}
