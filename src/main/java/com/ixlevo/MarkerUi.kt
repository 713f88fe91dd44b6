/*
 * Holds the data for one marker built from a MapCluster: anchor coordinates, category, texts, pill
 * and layout sizes, and an offset that defaults to zero.
 */
package com.ixlevo

data class MarkerUi(
    val cluster: MapCluster,
    val anchorLat: Double,
    val anchorLon: Double,
    val single: Boolean,
    val category: Category,
    val phase: MapDatePhase?,
    val label: String?,
    val countdown: MapCountdown?,
    val description: String,
    val countText: String,
    val pillW: Double,
    val pillH: Double,
    val layoutW: Double,
    val layoutH: Double,
    val offset: ScreenPointDp = ScreenPointDp(0.0, 0.0),
    val linkedNumber: Int? = null,
) {
    /**
     * The id comes straight from the cluster, so markers for the same cluster share it.
     */
    val id: String get() = cluster.id

    /**
     * For a non-spatial cluster, single() throws unless the cluster holds exactly one group.
     */
    val tag: String
        get() = if (cluster.isSpatialCluster) FgTags.mapCluster(cluster.id) else FgTags.mapGroup(cluster.groups.single().id.stableKey)
}
