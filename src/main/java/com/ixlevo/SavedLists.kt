package com.ixlevo

data class SavedLists(
    /** Upcoming occurrences (dated + not-yet-ended generic). */
    val upcoming: List<SavedUpcoming>,
    /** Past occurrences (ended dates + generic events without an upcoming date). */
    val past: List<Event>,
    /** Saved IDs whose events were dropped from the feed. */
    val unavailable: List<String>,
    /** Saved IDs no longer listed in the feed. */
    val withdrawn: List<String>,
    /** Past rows with their saved-day labels attached. */
    val pastRows: List<SavedUpcoming> = past.map { SavedUpcoming(it, "") },
)
