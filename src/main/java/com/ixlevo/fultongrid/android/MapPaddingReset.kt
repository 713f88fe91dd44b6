package com.ixlevo.fultongrid.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.maplibre.android.maps.MapLibreMap

// Clears the map padding while the sheet has no height.
internal fun resetMapPadding(
    sheetPxState: MutableIntState,
    mapState: MutableState<MapLibreMap?>,
) {
    // A nonzero sheet height leaves the current padding unchanged.
    if (sheetPxState.intValue == 0) mapState.value?.setPadding(0, 0, 0, 0)
}
