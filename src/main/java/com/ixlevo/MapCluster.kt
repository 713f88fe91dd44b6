package com.ixlevo

/**
 * Presents one or more MapLocationGroup values as a single marker, with an id, a merged event list
 * and localized text. Every derived property is recomputed on each access.
 */
data class MapCluster(val groups: List<MapLocationGroup>) {
    /**
     * Keys are sorted, so the same groups in any order give the same id.
     */
    val id: String get() = groups.map { it.id.stableKey }.sorted().joinToString(":")
    val isSpatialCluster: Boolean get() = groups.size > 1
    /**
     * Events shared by several groups appear once, ordered by id.
     */
    val events: List<Event> get() = groups.flatMap { it.events }.distinctBy { it.id }.sortedBy { it.id }
    val eventCount: Int get() = events.size
    val hasApproximateLocation: Boolean get() = groups.any { it.hasApproximateLocation }

    fun countText(spanish: Boolean): String = eventCountText(eventCount, spanish)

    fun title(spanish: Boolean): String = when {
        isSpatialCluster -> if (spanish) "Varios eventos" else "Multiple Events"
        else -> groups.single().title(spanish)
    }

    private fun venueSummary(spanish: Boolean): List<String> {
        val names = groups.flatMap { it.venueNames(spanish) }.distinct().sorted()
        if (names.size <= 3) return names
        // For example, five names give the first three plus "and 2 more", a list of size 4.
        return names.take(3) + if (spanish) "y ${names.size - 3} más" else "and ${names.size - 3} more"
    }

    fun locationContext(spanish: Boolean): String {
        if (!isSpatialCluster) return groups.single().locationContext(spanish)
        val names = venueSummary(spanish)
        val approximateNames = ApproximationText.context(spanish).takeIf { hasApproximateLocation }
        return (names + listOfNotNull(approximateNames)).joinToString(" • ")
    }

    fun accessibilityLabel(spanish: Boolean): String {
        val venues = venueSummary(spanish)
        val names = when {
            // A size of 4 only comes from truncation, so the "and N more" suffix is joined with a
            // space: "A, B, C and 2 more".
            venues.size == 4 -> venues.take(3).joinToString(", ") + " " + venues[3]
            else -> venues.joinToString(", ")
        }
        val categoryList = groups
            .flatMap { it.categories }
            .distinct()
            .sortedBy { it.ordinal }
            .joinToString(", ") { it.label(spanish) }
        return listOf(
            title(spanish),
            countText(spanish),
            names.takeUnless { it == title(spanish) },
            ApproximationText.context(spanish).takeIf { hasApproximateLocation },
            categoryList,
        ).filter { !it.isNullOrBlank() }.joinToString(", ")
    }
}
