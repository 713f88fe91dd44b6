package com.ixlevo.fultongrid.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.ixlevo.MapCameraIntent
import com.ixlevo.MapCameraReadout
import com.ixlevo.chooseNorth
import org.maplibre.android.maps.MapLibreMap

// The compass callback of MapSurface, kept out of the composable body.

/** Compass callback that forwards to chooseNorth with the surface's camera state. */
internal class MapSurfaceChooseNorth(
    private val readout: MapCameraReadout,
    private val density: Density,
    private val intent: MapCameraIntent,
    private val map: MutableState<MapLibreMap?>,
    private val size: MutableState<IntSize>,
    private val reduceMotion: Boolean,
) : (Boolean) -> Unit {
    /**
     * readout, intent and reduceMotion are fixed when this is built; map and size are passed as
     * holders, so chooseNorth gets whatever they hold when the compass fires.
     */
    override fun invoke(manual: Boolean) {
        chooseNorth(
            readout = readout,
            density = density,
            posted = intent,
            mapState = map,
            viewSize = size,
            instant = reduceMotion,
            toNorth = manual,
        )
    }
}
