package com.ixlevo

/// User intent for the current data set. A person interaction can replace
/// material drift, but sensor jitter alone must not change the preference.
internal class MapCameraIntent {
    var personMoved = false
    var requestedBearing = 0.0
    var prefersGrid = false

    /**
     * Clearing this means a later idle bearing cannot drop the grid preference until the person
     * moves again.
     */
    fun refitted() {
        personMoved = false
    }

    fun choose(grid: Boolean) {
        prefersGrid = grid
        requestedBearing = if (grid) 318.6221926483163 else 0.0
    }

    fun idle(bearing: Double) {
        // Drift over 0.5° drops the grid preference only after a person interaction; jitter alone
        // never does.
        if (personMoved && MapNorth.angularDistance(bearing, requestedBearing) > 0.5) {
            prefersGrid = false
        }
    }

    /// A re-fit may follow only the user's latest orientation intent, not a
    /// lagged or incidental map bearing.
    fun fitHeading(current: Double): Double =
        if (prefersGrid) 318.6221926483163 else current
}
