/*
 * Clusters map location groups by their dp screen positions, then merges clusters whose drawn
 * centres overlap. `clusters` drops groups without a finite point, sweeps the rest in x-then-y
 * order and adds each to the eligible cluster with the nearest centroid, or opens a new one.
 * Groups left without a point become single-member clusters. `placed` reuses `clusters`, averages
 * each cluster's points into a centre and greedily absorbs neighbours, highest event count first.
 */
package com.ixlevo

import kotlin.math.hypot

/** Clusters map locations that render closer than one dp-space threshold. */
object MapClustering {
    /**
     * Limit applies to each axis separately, so two points 36 dp apart on both x and y (about 50.9
     * dp diagonally) can still share a cluster.
     */
    const val thresholdDp = 36.0

    fun clusters(
        groups: List<MapLocationGroup>,
        points: Map<MapLocationID, ScreenPointDp>,
        threshold: Double = thresholdDp,
    ): List<MapCluster> {
        require(threshold.isFinite() && threshold >= 0) { "Threshold must be finite and nonnegative dp" }
        // Both the point lookup and the later unplaced-group check key by ID, so duplicates are
        // rejected with IllegalArgumentException.
        require(groups.map { it.id }.distinct().size == groups.size) { "Location group IDs must be unique" }
        // Sorting by x, then y, then stableKey makes the sweep, and so the clustering, independent
        // of input order.
        val placed = groups
            .mapNotNull { group -> points[group.id]?.takeIf { it.x.isFinite() && it.y.isFinite() }?.let { group to it } }
            .sortedWith(compareBy({ it.second.x }, { it.second.y }, { it.first.id.stableKey }))
        val members = mutableListOf<MutableList<Pair<MapLocationGroup, ScreenPointDp>>>()
        placed.forEach { entry ->
            val (_, point) = entry
            // A cluster is eligible if adding the point keeps its x and y spans within the threshold.
            val eligible = members.indices.filter { index ->
                val values = (members[index].map { it.second } + point)
                // Example with threshold 36: a cluster at x 10 and 40 cannot take a point at x 50,
                // since its span would become 40.
                values.maxOf { it.x } - values.minOf { it.x } <= threshold &&
                    values.maxOf { it.y } - values.minOf { it.y } <= threshold
            }
            // Nearest centroid wins; the lowest index breaks exact ties.
            val best = eligible.minByOrNull { index ->
                val cluster = members[index]
                // Centroid is the mean point; x 10 and 40 give 25.
                val anchorX = cluster.sumOf { it.second.x / cluster.size }
                val anchorY = cluster.sumOf { it.second.y / cluster.size }
                hypot(point.x - anchorX, point.y - anchorY)
            }
            if (best == null) members.add(mutableListOf(entry)) else members[best].add(entry)
        }
        // Any group missing from this set had no finite point and becomes its own cluster.
        val indexed = placed.map { it.first.id }.toSet()
        return (members.map { cluster ->
            MapCluster(cluster.map { it.first }.sortedBy { it.id.stableKey })
        } + groups.filter { it.id !in indexed }
            .map { group -> MapCluster(listOf(group)) }).sortedBy { it.id }
    }

    /** Packs clusters closer than the pin diameter onto one shared focus. */
    fun placed(
        groups: List<MapLocationGroup>,
        points: Map<MapLocationID, ScreenPointDp>,
        threshold: Double = thresholdDp,
        pinSize: Double = 48.0,
    ): List<PlacedCluster> {
        require(pinSize.isFinite() && pinSize >= 0) { "Pin size must be finite and nonnegative dp" }

        data class Packed(val cluster: MapCluster, val centre: ScreenPointDp, val count: Int)

        // Anchors order the packing; equal anchors keep the stable ID order.
        val anchors = clusters(groups, points, threshold).mapNotNull { cluster ->
            val draw = cluster.groups.mapNotNull { points[it.id] }
                .filter { it.x.isFinite() && it.y.isFinite() }
            /**
             * Clusters with no finite point are dropped here, so unplaced groups never reach the
             * result.
             */
            if (draw.isEmpty()) null else {
                Packed(
                    cluster,
                    ScreenPointDp(draw.sumOf { it.x / draw.size }, draw.sumOf { it.y / draw.size }),
                    cluster.eventCount,
                )
            }
        }.sortedWith(
            compareByDescending<Packed> { it.count }.thenBy { it.centre.x }
                .thenBy { it.centre.y }.thenBy { it.cluster.id },
        )
        val packed = BooleanArray(anchors.size)
        val result = mutableListOf<PlacedCluster>()
        // Each anchor absorbs only later, unabsorbed anchors strictly within pinSize of its own
        // centre. With pin 48 and centres at x 0, 40 and 80, the first takes 40 but not 80, which
        // then anchors alone.
        anchors.indices.forEach { index ->
            if (packed[index]) return@forEach
            packed[index] = true
            val members = mutableListOf(anchors[index].cluster)
            // Centre distance is the collision test.
            ((index + 1) until anchors.size).forEach { other ->
                if (!packed[other] && hypot(
                        anchors[other].centre.x - anchors[index].centre.x,
                        anchors[other].centre.y - anchors[index].centre.y,
                    ) < pinSize
                ) {
                    packed[other] = true
                    members.add(anchors[other].cluster)
                }
            }
            val merged = MapCluster(
                members.flatMap { it.groups }.sortedBy { it.id.stableKey },
            )
            // Merged cluster keeps the absorbing anchor's centre rather than re-averaging.
            result.add(PlacedCluster(merged, anchors[index].centre))
        }
        return result.sortedBy { it.cluster.id }
    }
}
