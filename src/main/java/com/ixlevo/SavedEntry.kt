/*
 * Immutable record of one saved entry tied to an event, with optional day scoping and record
 * identifiers.
 */
package com.ixlevo

data class SavedEntry(
    val id: String,
    val eventID: String,
    val day: String?,
    val dateScoped: Boolean,
    val identities: Set<String>,
    val recordIDs: Set<String>,
    val snapshot: SavedSnapshot?,
    val savedAt: Long,
    val start: String? = null,
    val end: String? = null,
) {
    val legacy: Boolean get() = day == null
}
