package com.ixlevo

/** A decoded managed feed plus its accept/drop tallies. */
data class ManagedFeed(
    /** The served events accepted onto the render layer. */
    val events: List<Event>,
    /** Served supersede pairs: an event ID to the IDs it replaces. */
    val supersedes: Map<String, List<String>>,
    /** Count of feed entries refused. */
    val dropped: Int,
    /** The IDs of those refused entries. */
    val droppedIDs: Set<String> = emptySet(),
    /** Canonical JSON containing only the entries accepted into [events]. */
    val acceptedJson: String,
)
