package com.ixlevo

/**
 * Grouping and composition for the map timeline — pure. Within a location group,
 * members sort by id; groups sort by stable location key.
 */
object MapGrouping {
    fun partition(
        events: List<Event>,
        approximateIDs: Set<String> = emptySet(),
    ): MapPartition {
        // On duplicate ids the first occurrence wins.
        val dated = events.distinctBy { it.id }
        // Events without a location id are kept out of every group.
        val mappable = dated.mapNotNull { e -> MapLocationID.from(e)?.let { it to e } }
        // Members sorted by id within each group; groups sorted by stable key.
        val groups = mappable.groupBy({ it.first }, { it.second })
            .map { (id, members) ->
                MapLocationGroup(
                    id,
                    members.sortedBy { it.id },
                    approximateIDs intersect members.map { it.id }.toSet(),
                )
            }
            .sortedBy { it.id.stableKey }
        // These unplaced events are returned apart, sorted by id.
        return MapPartition(groups, dated.filter { MapLocationID.from(it) == null }.sortedBy { it.id })
    }
}
