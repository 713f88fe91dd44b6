package com.ixlevo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.viewinterop.AndroidView
import java.time.Instant
import org.maplibre.android.maps.MapView

// Content of the map surface: the map view, the offline notice, the marker layer,
// the list capsule, the north and scale controls, the attribution and the list sheet.
@Composable
internal fun BoxWithConstraintsScope.MapSurfaceContent(
    mapView: MapView,
    localized: Boolean,
    markers: List<MarkerUi>,
    partition: MapPartition?,
    screen: MapScreenState,
    readout: MapCameraReadout,
    density: Density,
    sheetItems: List<Pair<*, Event>>,
    ownedEventIds: Set<String>,
    ratingsByEventId: Map<String, String>,
    anonymousSubmissionEnabled: Boolean,
    now: Instant,
    handCompletedOverrides: Set<String>,
    onEventOpen: (String, String?) -> Unit,
    linkState: EventMapLinkState,
    highlightedIds: Set<String>,
    nearMeHandle: NearMeHandle,
    catalogEvents: List<Event>,
    online: MutableState<Boolean>,
    mapStyleFailed: MutableState<Boolean>,
    offlineNoticeSize: MutableState<IntSize?>,
    visibleMarkerIds: State<Set<String>>,
    zoom: MutableIntState,
    capsuleSize: MutableState<IntSize>,
    scaleSize: MutableState<IntSize>,
    sheetHeight: MutableIntState,
    attributionSize: MutableState<IntSize>,
    liveRegion: MutableState<String>,
    onMarkerTap: (MarkerUi) -> Unit,
    onNorthAction: (Double) -> Unit,
    markerContent: @Composable (MarkerUi) -> Unit,
) {
    // The factory hands back the existing mapView, so the same view is kept. The description is
    // reapplied on every update.
    AndroidView(
        factory = { mapView },
        modifier = Modifier.fillMaxSize(),
        update = { it.contentDescription = MapText.mapDescription(localized) },
    )

    if (!online.value || mapStyleFailed.value) {
        MapOfflineNotice(
            if (!online.value) MapText.offline(localized) else MapText.styleFailed(localized),
            Modifier
                .align(Alignment.TopCenter)
                .padding(start = 8.dp, top = 64.dp, end = 8.dp)
                .onSizeChanged { offlineNoticeSize.value = it },
        )
        // Keyed on Unit, so this runs once each time the notice enters composition. When the
        // notice leaves, the size goes back to null, so nothing keeps reserving space for a notice
        // that is gone.
        DisposableEffect(Unit) {
            onDispose { offlineNoticeSize.value = null }
        }
    }

    MapMarkerLayer(
        markers.filter { it.id in visibleMarkerIds.value },
        { zoom.intValue },
        onMarkerTap,
        Modifier.fillMaxSize(),
        markerContent,
    )

    // With no partition, the mappable count stays null and the unmapped count is 0.
    val showListDescription = MapText.showListDescription(
        localized,
        partition?.mappableCount,
        partition?.unmapped?.size ?: 0,
    )
    // The width is capped at 310dp and leaves 16dp plus 146dp of the row free. For example, a
    // 360dp width gives 198dp. A 200dp width would give 38dp, which is raised to the 48dp floor.
    val capsuleWidth = min(310.dp, maxWidth - 16.dp - 146.dp).coerceAtLeast(48.dp)
    MapShowListCapsule(
        partition != null,
        showListDescription,
        localized,
        capsuleWidth,
        {
            screen.clearLinked()
            screen.selection = null
            screen.showAll = true
        },
        Modifier
            .align(Alignment.TopStart)
            .padding(start = 16.dp, top = 16.dp)
            .onSizeChanged { capsuleSize.value = it },
    )

    MapNorthControl(
        readout,
        localized,
        onNorthAction,
        Modifier
            .align(Alignment.TopEnd)
            .padding(top = 8.dp, end = 8.dp),
    )

    readout.scale?.let { scale ->
        MapScaleLabel(
            scale,
            Modifier
                .align(Alignment.BottomEnd)
                .onSizeChanged { scaleSize.value = it },
        )
    }

    // While the sheet is up the attribution stays laid out but is hidden from
    // sight and from accessibility services.
    val sheetShown = sheetHeight.intValue > 0
    // This is 0dp until the scale label has been measured, or while no scale is shown.
    val scaleWidth = with(density) { scaleSize.value.width.toDp() }
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .then(
                if (sheetShown) Modifier.alpha(0f).clearAndSetSemantics {} else Modifier
            ),
    ) {
        // The width leaves room for the padding and the scale label, with a floor of 120dp. For
        // example, a 360dp width with an 80dp scale label gives 360 - 24 - 80 = 256dp.
        MapAttribution(
            localized,
            (maxWidth - 8.dp - 8.dp - scaleWidth - 8.dp).coerceAtLeast(120.dp),
            Modifier
                .padding(8.dp)
                .onSizeChanged { attributionSize.value = it },
            !sheetShown,
        )
    }

    if (liveRegion.value.isNotEmpty()) {
        MapAnnouncer(liveRegion.value, Modifier.align(Alignment.TopStart))
    }

    // The sheet appears only once a partition exists and either the full list or a selection has
    // been requested.
    if (partition != null && (screen.showAll || screen.selection != null)) {
        // Events are split by whether MapLocationID.from resolves a location. The unmappable ones
        // are still listed.
        val mappableEvents = sheetItems
            .filter { MapLocationID.from(it.second) != null }
            .map { it.second }
        val unmappableEvents = sheetItems
            .filter { MapLocationID.from(it.second) == null }
            .map { it.second }
        MapListSheet(
            null,
            mappableEvents,
            unmappableEvents,
            ownedEventIds,
            ratingsByEventId,
            anonymousSubmissionEnabled,
            localized,
            now,
            handCompletedOverrides,
            {
                screen.clearLinked()
                screen.selection = null
                screen.showAll = false
            },
            { id, anchor ->
                screen.clearLinked()
                onEventOpen(id, anchor)
            },
            (maxWidth - 16.dp).coerceAtLeast(120.dp),
            Modifier
                .align(Alignment.BottomCenter)
                .heightIn(max = maxHeight * 0.6f)
                .onSizeChanged { sheetHeight.intValue = it.height },
            linkState,
            screen,
            highlightedIds,
            sheetItems.map { it.second },
            nearMeHandle,
            catalogEvents,
        )
        // When the sheet leaves composition, its height goes back to 0. That makes sheetShown
        // false again and brings the attribution back into sight and into accessibility.
        DisposableEffect(Unit) {
            onDispose { sheetHeight.intValue = 0 }
        }
    }
}
