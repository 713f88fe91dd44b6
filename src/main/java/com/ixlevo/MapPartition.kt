package com.ixlevo

/**
 * The map's local projection: [groups] carry map coordinates, [unmapped] do not.
 */
data class MapPartition(
    val groups: List<MapLocationGroup>,
    val unmapped: List<Event>,
) {
    /**
     * Counts events, not groups. Unmapped rows are left out.
     */
    val mappableCount: Int get() = groups.sumOf { it.eventCount }
}
