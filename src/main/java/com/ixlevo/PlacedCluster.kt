/*
 * Pairs a map cluster with its screen position in dp.
 */
package com.ixlevo

data class PlacedCluster(val cluster: MapCluster, val point: ScreenPointDp)
