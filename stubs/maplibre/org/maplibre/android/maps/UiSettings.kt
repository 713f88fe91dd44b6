// Stand-in for the MapLibre Android SDK: the map's control and gesture switches (the stand-in
// draws no controls and takes no gestures; it only keeps the switches).
package org.maplibre.android.maps

class UiSettings internal constructor(options: MapLibreMapOptions) {
    private var rotateGesturesEnabled = options.rotateGesturesEnabled
    private var tiltGesturesEnabled = options.tiltGesturesEnabled
    private var compassEnabled = options.compassEnabled
    private var logoEnabled = options.logoEnabled
    private var attributionEnabled = options.attributionEnabled

    fun setRotateGesturesEnabled(enabled: Boolean) { rotateGesturesEnabled = enabled }
    fun setTiltGesturesEnabled(enabled: Boolean) { tiltGesturesEnabled = enabled }
    fun setCompassEnabled(enabled: Boolean) { compassEnabled = enabled }
    fun setLogoEnabled(enabled: Boolean) { logoEnabled = enabled }
    fun setAttributionEnabled(enabled: Boolean) { attributionEnabled = enabled }
}
