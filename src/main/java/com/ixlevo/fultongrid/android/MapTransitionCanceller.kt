package com.ixlevo.fultongrid.android

import org.maplibre.android.maps.MapLibreMap

// Stops any running camera animation on the map.
internal fun cancelMapTransitions(map: MapLibreMap) {
    // Any running animation would otherwise keep moving the camera after this call.
    map.cancelTransitions()
}
