package com.ixlevo

import java.time.Duration
import java.time.Instant

/** App-scope state for the managed data feed. */
data class FeedState(
    val feed: ManagedFeed,
    val source: DataSource,
    val asOf: Instant,
    val refreshing: Boolean = false,
    // Why the last refresh failed; null when it didn't (or never ran).
    val error: RefreshError? = null,
) {
    /** Stale when more than a day old. */
    fun isStale(now: Instant): Boolean = Duration.between(asOf, now) > Duration.ofHours(24)
}
