package com.ixlevo

import java.time.Instant

/**
 * One saved entry resolved against the loaded events. [event] is null when the entry can no
 * longer be opened. [day], [start] and [end] are optional and describe when the saved item runs.
 * [droppedFromRefresh] marks an item that a refresh removed.
 */
data class ResolvedSavedItem(
    val entry: SavedEntry,
    val event: Event?,
    val day: String?,
    val status: SavedStatus,
    val phase: SavedPhase,
    val start: Instant?,
    val end: Instant?,
    val droppedFromRefresh: Boolean = false,
) {
    /**
     * True only when an event was resolved; [day], [start] and [end] play no part in whether the
     * entry can be opened.
     */
    val canOpen: Boolean get() = event != null

    /** The phase name while the entry is available, otherwise the status name. */
    val state: String
        get() = if (status == SavedStatus.available) phase.name else status.name
}
