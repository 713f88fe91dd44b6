/*
 * Passes system low-memory signals on to the MapView. Configuration changes are accepted and
 * ignored.
 */
package com.ixlevo

import android.content.ComponentCallbacks
import android.content.res.Configuration
import org.maplibre.android.maps.MapView

class MapViewMemoryCallbacks internal constructor(
    private val mapView: MapView
) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    override fun onLowMemory() {
        mapView.onLowMemory()
    }
}
