package com.ixlevo.fultongrid.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.ixlevo.MarkerUi
import com.ixlevo.anchorPx
import org.maplibre.android.maps.MapLibreMap

// The marker-anchor provider of MapSurface, kept out of the composable body.

/** Marker anchor provider that forwards to anchorPx with the surface's map state. */
internal class MapSurfaceAnchorPx(
    private val map: MutableState<MapLibreMap?>,
) : (MarkerUi) -> Offset? {
    /**
     * The holder, not its value, is passed, so each call sees the current map.
     */
    override fun invoke(marker: MarkerUi): Offset? = anchorPx(map, marker)
}
