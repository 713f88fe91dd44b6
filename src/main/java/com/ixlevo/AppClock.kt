package com.ixlevo

import java.time.Duration
import java.time.Instant

/** App time: the real time shifted by an offset set through [startAt]. */
object AppClock {
    /**
     * Volatile lets now() on other threads see an offset set by startAt.
     */
    @Volatile
    private var offset: Duration = Duration.ZERO

    fun now(): Instant = Instant.now().plus(offset)

    /**
     * The offset is measured once. After startAt(one hour ahead), now() stays an hour ahead as
     * real time passes.
     */
    fun startAt(instant: Instant) {
        offset = Duration.between(Instant.now(), instant)
    }
}
