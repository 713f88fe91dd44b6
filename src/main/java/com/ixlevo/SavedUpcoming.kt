package com.ixlevo

/** An upcoming saved event. [entryId] defaults to the event's id. */
data class SavedUpcoming(val event: Event, val day: String, val entryId: String = event.id, val scoped: Boolean = false, val order: Int = 0)
