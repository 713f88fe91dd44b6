package com.ixlevo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun markerContent(
    soundDismissed: Boolean,
    mapLinkState: EventMapLinkState,
    mapScreenState: MapScreenState,
    ownerSignups: Set<String>,
    marker: MarkerUi,
) {
    val highlights = mapLinkState.highlights(marker.cluster.events.map { it.id })
    // Keyed on every value the lambda captures, so the handler is rebuilt whenever signups, sound
    // state, marker or screen state change, never running with stale values.
    val onClick = remember(
        mapScreenState,
        marker,
        ownerSignups,
        soundDismissed,
    ) {
        {
            mapScreenState.setSelection(marker.cluster.groups.map { it.id.stableKey })
            mapScreenState.selectLinked(
                marker.cluster.events.map { it.id },
                ownerSignups,
                true,
                soundDismissed,
            )
        }
    }
    MapMarker(
        marker,
        soundDismissed,
        highlights,
        onClick,
    )
}
