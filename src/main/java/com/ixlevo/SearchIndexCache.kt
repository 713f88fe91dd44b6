package com.ixlevo

/**
 * Process-wide cache of a single search index, keyed by the feed instance and the
 * local calendar day.
 */
internal object SearchIndexCache {
    /**
     * Only one index is held. A put for another feed or day evicts it, and feeds match by identity
     * only.
     */
    private var feed: ManagedFeed? = null
    private var day: String? = null
    private var index: EventSearch.Index? = null

    /**
     * Reads and writes share one lock, so get never sees a half-updated triple.
     */
    @Synchronized
    fun get(feed: ManagedFeed, day: String): EventSearch.Index? =
        if (this.feed === feed && this.day == day) index else null

    @Synchronized
    fun put(feed: ManagedFeed, day: String, index: EventSearch.Index) {
        this.feed = feed
        this.day = day
        this.index = index
    }
}
