/*
 * Bundles the events that share one MapLocationID and derives display text for them. The derived
 * values are recomputed from events on each access; title and locationContext both build on
 * venueNames.
 */
package com.ixlevo

data class MapLocationGroup(
    val id: MapLocationID,
    val events: List<Event>,
    val approximateIDs: Set<String>,
) {
    val eventCount: Int get() = events.size
    /**
     * Approximation is decided per event id, so one listed event marks the whole group as
     * approximate.
     */
    val hasApproximateLocation: Boolean get() = events.any { it.id in approximateIDs }
    /**
     * Compares venue values rather than their display text, so two distinct venues that render the
     * same name still count as multiple.
     */
    val hasMultipleVenueNames: Boolean get() = events.map { it.venue }.distinct().size > 1
    val categories: List<Category> get() = events.map { it.category }.distinct().sortedBy { it.ordinal }
    fun venueNames(spanish: Boolean): List<String> = events
        .map { EventDisplayText.place(it.venue.text(spanish)) }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()

    fun title(spanish: Boolean): String {
        val fallback = if (spanish) "Grupo de ubicación" else "Location group"
        // A single venue name would misdescribe an approximate or mixed group; for example, events
        // at "Hall A" and "Hall B" give "Location group". An empty name list also falls back.
        if (hasApproximateLocation || hasMultipleVenueNames) return fallback
        return venueNames(spanish).firstOrNull() ?: fallback
    }

    /**
     * For example, names "Hall A" and "Hall B" with an approximate event give "Hall A • Hall B • "
     * followed by the approximation context.
     */
    fun locationContext(spanish: Boolean): String = (
        venueNames(spanish) + listOfNotNull(
            ApproximationText.context(spanish).takeIf { hasApproximateLocation }
        )
        ).joinToString(" • ")
}
