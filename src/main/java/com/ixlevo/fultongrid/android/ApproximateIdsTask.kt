/*
 * Wraps the approximate-location lookup as a suspend callable bound to one feed.
 */
package com.ixlevo.fultongrid.android

import com.ixlevo.ApproximateLocations
import com.ixlevo.ManagedFeed
import kotlinx.coroutines.CoroutineScope

// Approximate-location set for the whole accepted dataset.
internal class ApproximateIdsTask(
    private val feed: ManagedFeed,
) {
    /**
     * Reads acceptedJson on every call, so results follow the feed's current accepted data.
     */
    suspend operator fun invoke(scope: CoroutineScope): Set<String> =
        ApproximateLocations.ids(feed.acceptedJson)
}
