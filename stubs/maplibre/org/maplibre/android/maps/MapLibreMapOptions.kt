// Stand-in for the MapLibre Android SDK: the options a MapView is built with.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color

class MapLibreMapOptions private constructor() {
    internal var attributionEnabled = true
    internal var logoEnabled = true
    internal var compassEnabled = true
    internal var rotateGesturesEnabled = true
    internal var tiltGesturesEnabled = true
    /** The colour the view shows where the map has not drawn. */
    internal var foregroundLoadColor = Color.WHITE

    fun attributionEnabled(enabled: Boolean) = apply { attributionEnabled = enabled }
    fun logoEnabled(enabled: Boolean) = apply { logoEnabled = enabled }
    fun compassEnabled(enabled: Boolean) = apply { compassEnabled = enabled }
    fun rotateGesturesEnabled(enabled: Boolean) = apply { rotateGesturesEnabled = enabled }
    fun tiltGesturesEnabled(enabled: Boolean) = apply { tiltGesturesEnabled = enabled }
    fun foregroundLoadColor(color: Int) = apply { foregroundLoadColor = color }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context) = MapLibreMapOptions()
    }
}
