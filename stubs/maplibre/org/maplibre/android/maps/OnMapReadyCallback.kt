// Stand-in for the MapLibre Android SDK: receives the map from MapView.getMapAsync.
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
