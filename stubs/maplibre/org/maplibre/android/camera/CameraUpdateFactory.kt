// Stand-in for the MapLibre Android SDK: camera updates, each a function from the current camera
// to the new one.
package org.maplibre.android.camera

class CameraUpdate internal constructor(internal val next: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { current ->
        CameraPosition(
            position.target ?: current.target, position.zoom, position.tilt, position.bearing,
            position.padding ?: current.padding,
        )
    }

    /** Keeps the target, zoom and bearing and changes only the padding. */
    @JvmStatic
    fun paddingTo(left: Double, top: Double, right: Double, bottom: Double) = CameraUpdate { current ->
        CameraPosition(current.target, current.zoom, current.tilt, current.bearing, doubleArrayOf(left, top, right, bottom))
    }
}
