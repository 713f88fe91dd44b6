package com.ixlevo

/**
 * Pin dimensions in dp.
 */
object MapPinSize {
    /** One-event pin and the ring drawn around it when selected. */
    const val singleDp = 24.0
    /**
     * Kept apart from singleDp, which stays the size of the bare pin.
     */
    const val selectedRingDp = 6.0

    /** Hit target. */
    const val touchDp = 48.0

    /** Cluster pin. */
    const val clusterDp = 36.0
}
