package com.ixlevo

/**
 * A built search index together with the feed, visibility and minute stamp it was
 * built for. [current] returns the index only while all three still match.
 */
data class SearchIndexSnapshot(
    val feed: ManagedFeed,
    val visibility: EventVisibility?,
    val minute: Long,
    val index: EventSearch.Index,
) {
    /**
     * Feed and visibility match by identity, so an equal but new instance misses. The index also
     * misses once the minute stamp moves on.
     */
    fun current(feed: ManagedFeed, visibility: EventVisibility?, minute: Long): EventSearch.Index? =
        if (this.feed === feed && this.visibility === visibility && this.minute == minute) index else null
}
