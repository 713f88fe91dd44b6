/*
 * Immutable hidden rule: matching identities and record IDs, day, date-scope flag, title, venue,
 * creation time.
 */
package com.ixlevo

data class MuteHidden(
    val id: String,
    val identities: Set<String>,
    val recordIDs: Set<String>,
    val day: String,
    val dateScoped: Boolean,
    val title: Bilingual,
    val venue: Bilingual,
    val createdAt: Long,
)
