package com.ixlevo

import java.time.Instant

/**
 * Which events are shown, decided by one set of encoded mute rules over [feed].
 */
class EventVisibility internal constructor(
    val revision: Int,
    private val feed: ManagedFeed,
    encodedRules: String?,
) {
    // The rules are read-only here; their change callback does nothing.
    private val rules = MuteRules({ encodedRules }, { })

    /** Whether the rules leave [event] shown on [day]. */
    fun allows(event: Event, day: String, now: Instant): Boolean =
        !rules.isExcluded(event, day, feed, now)

    /**
     * The next day on which the rules show [event].
     */
    fun nextDay(event: Event, now: Instant): String? =
        rules.nextVisibleDay(event, feed, now)
}
