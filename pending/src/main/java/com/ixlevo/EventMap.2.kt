package com.ixlevo

import android.graphics.Color as AndroidColor
import android.graphics.PointF
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

@Composable
private fun MapSurface(
    state: MapScreenState,
    partition: MapPartition?,
    dataKey: MapFitKey,
    fitKey: MapFitKey,
    approximateIDs: Set<String>,
    dayOf: Map<String, String>,
    allUpcoming: Boolean,
    spanish: Boolean,
    now: Instant,
    rise: MapRiseState,
    savedIds: Set<String>,
    covered: Boolean,
    onOpenEvent: (String, String) -> Unit,
    modifier: Modifier,
    canonical: List<Pair<String, Event>>,
    listed: List<Pair<String, Event>>,
    link: EventMapLinkState,
    nearMe: NearMeHandle
) {
    val palette = FgTheme.palette
    val dark = palette.isDark
    val density = LocalDensity.current
    val reduceMotion = fgReduceMotion()
    // parseColor throws IllegalArgumentException if the style table returns a string it cannot
    // parse.
    val land = AndroidColor.parseColor(MapStyleTable.land(dark))
    val view = rememberMapViewWithLifecycle(covered, land)
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val readout = remember { MapCameraReadout() }
    val intent = remember { MapCameraIntent() }
    val placementIndex = remember { mutableIntStateOf(0) }
    val idleGeneration = remember { mutableIntStateOf(0) }
    val mapSize = remember { mutableStateOf(IntSize.Zero) }
    val positioned = remember { mutableStateOf(false) }
    // The fit key last applied, so each key moves the camera once.
    val fitted = remember { mutableStateOf<MapFitKey?>(null) }
    val styleFailed = remember { mutableStateOf(false) }
    val connected = remember { mutableStateOf(true) }
    val lastError = remember { mutableStateOf("") }
    val measured = remember { mutableStateOf(false) }
    // Sheet offset in pixels.
    val sheetPx = remember { mutableIntStateOf(0) }
    val legendSize = remember { mutableStateOf(IntSize.Zero) }
    val filterSize = remember { mutableStateOf(IntSize.Zero) }
    val searchSize = remember { mutableStateOf(IntSize.Zero) }
    val bannerSize = remember { mutableStateOf<IntSize?>(null) }
    // Registers the map with the idle tracker while this surface is composed.
    DisposableEffect(Unit) {
        MapIdle.attach()
        onDispose { }
    }
    // Runs after every successful recomposition, keeping MapIdle.covered in step with the
    // parameter.
    SideEffect { MapIdle.covered = covered }
    DisposableEffect(view) {
        val job = mapSurfaceDetachKey(
            view = view,
            styleFailed = styleFailed,
            intent = intent,
            readout = readout,
            spanish = spanish,
            positioned = positioned,
            mapSize = mapSize,
            placementIndex = placementIndex,
            state = state,
            reduceMotion = reduceMotion,
            lastError = lastError,
            idleGeneration = idleGeneration,
            dark = dark,
            mapRef = mapRef
        )
        // Cancelling here ties the detach job to this view, whether the view is replaced or the
        // surface leaves composition.
        onDispose { job.cancel() }
    }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Main.immediate) {
            mapDidFailLoadingMapKey(connected = connected, styleFailed = styleFailed, mapRef = mapRef, dark = dark)
        }
    }
    // The style, camera, and projection are only valid on MapLibre's main thread.
    LaunchedEffect(mapRef.value, mapSize.value, partition, dataKey) {
        withContext(Dispatchers.Main.immediate) {
            val map = mapRef.value
            // Nothing happens until the map, the partition and a non-zero size all exist. A fit
            // key that was already applied is skipped, so a relaunch for any other reason does not
            // move the camera again. fitKey is not a key of this effect, so a new fitKey alone
            // takes effect only when one of the keys above changes.
            if (map == null || partition == null || mapSize.value == IntSize.Zero || fitted.value == fitKey) {
                return@withContext
            }
            // Cleared while the camera moves, so marker placement and focus handling wait for the
            // fitted position.
            positioned.value = false
            MapCameraFit.fitResolvedTarget(
                map = map,
                partition = partition,
                dataKey = dataKey,
                mapSize = mapSize.value,
                density = density,
                state = state,
                readout = readout,
                intent = intent,
                spanish = spanish,
                reduceMotion = reduceMotion
            )
            // Recorded only after the fit returns, so a fit cancelled partway is retried on the
            // next launch.
            fitted.value = fitKey
            positioned.value = true
            // Bumping the generation is a placement key, so markers are rebuilt against the new
            // camera.
            idleGeneration.intValue++
        }
    }

    // True once the rise animation has reached its target.
    val riseSettled by remember { derivedStateOf { rise.fraction == rise.target } }
    // The map size captured the last time the rise settled.
    var settledSize by remember { mutableStateOf(IntSize.Zero) }
    // settledSize changes only while the rise is at rest, so placement is not rebuilt on every
    // frame of the rise animation.
    LaunchedEffect(riseSettled, mapSize.value) {
        if (riseSettled) settledSize = mapSize.value
    }
    val measurer = rememberTextMeasurer()
    val fontScale = density.fontScale
    // Pixels to dp, e.g. 1080 px at density 2.625 gives about 411.4 dp.
    val widthDp = mapSize.value.width.toDouble() / density.density
    val heightDp = mapSize.value.height.toDouble() / density.density
    // Screen areas, in dp, that marker labels must stay clear of.
    val obstacleRects = listOfNotNull(
        RectDp(widthDp - 8 - 130, 8.0, 130.0, 48.0),
        searchSize.value.takeIf { it.height > 0 }?.let { size ->
            val width = size.width.toDouble() / density.density
            val height = size.height.toDouble() / density.density
            // The search area sits flush in the bottom-right corner.
            RectDp(widthDp - width, heightDp - height, width, height)
        },
        filterSize.value.takeIf { it.height > 0 }?.let { size ->
            val width = size.width.toDouble() / density.density
            val height = size.height.toDouble() / density.density
            // The filter area sits 8 dp in from the left and bottom edges.
            RectDp(8.0, heightDp - 8 - height, width, height)
        }
    )
    val bannerRects = listOfNotNull(
        bannerSize.value?.let { size ->
            val width = size.width.toDouble() / density.density
            val height = size.height.toDouble() / density.density
            // The banner is centred horizontally, 64 dp from the top. A 200 dp banner on a 400 dp
            // map starts at x = 100.
            RectDp((widthDp - width) / 2, 64.0, width, height)
        }
    )
    // The legend is placed 16 dp from the top-left corner, and only once it has been measured.
    val legendRectNow = legendSize.value.takeIf { it.height > 0 }?.let { size ->
        RectDp(
            16.0,
            16.0,
            size.width.toDouble() / density.density,
            size.height.toDouble() / density.density
        )
    }
    // The placement block reads the rectangles through these holders, so it always sees current
    // values. Rebuilds are still triggered only by the remember keys.
    val obstacles = rememberUpdatedState(obstacleRects)
    val legendRect = rememberUpdatedState(legendRectNow)
    val banners = rememberUpdatedState(bannerRects)
    // Only the search height is a key, so a change in search width alone does not rebuild markers.
    val placement = remember(
        idleGeneration.intValue,
        partition,
        settledSize,
        spanish,
        now,
        fontScale,
        positioned.value,
        mapRef.value,
        searchSize.value.height,
        filterSize.value,
        bannerSize.value,
        legendSize.value,
        link.numbers
    ) {
        // The generation is read before building and returned with the markers, so the value
        // published below describes this exact placement.
        val generation = MapIdle.idleGeneration
        val map = mapRef.value
        // Until the camera is positioned and the rise has settled at a non-zero size, the marker
        // list is empty.
        val built = if (map != null && partition != null && positioned.value &&
            settledSize.width != 0 && settledSize.height != 0
        ) {
            val projection = map.projection
            val points = partition.groups.associate { group ->
                val point = projection.toScreenLocation(
                    LatLng(group.id.latitude, group.id.longitude)
                )
                // Screen pixels are stored as dp, e.g. x = 525 px at density 2.625 becomes 200 dp.
                group.id to ScreenPointDp.fromPixels(point.x, point.y, density.density)
            }
            val placed = MapClustering.placed(partition.groups, points)
            MapMarkers.build(
                placed,
                { point: ScreenPointDp ->
                    val location = projection.fromScreenLocation(
                        PointF((point.x * density.density).toFloat(), (point.y * density.density).toFloat())
                    )
                    location.latitude to location.longitude
                },
                settledSize.width.toDouble() / density.density,
                settledSize.height.toDouble() / density.density,
                obstacles.value,
                legendRect.value,
                measurer,
                density,
                spanish,
                now,
                banners.value,
                link.numbers
            )
        } else {
            emptyList()
        }
        built to generation
    }
    val markers = placement.first
    SideEffect { MapIdle.placementGeneration = placement.second }
    // The filter uses the live map size, unlike placement. While the map or its size is missing,
    // every marker counts as visible.
    val visibleMarkers = remember(markers) {
        derivedStateOf {
            // Read so each camera update re-evaluates which markers are on screen.
            placementIndex.intValue
            val map = mapRef.value
            val size = mapSize.value
            if (map == null || size == IntSize.Zero) {
                markers
            } else {
                val visibleWidth = size.width / density.density
                val visibleHeight = size.height / density.density
                markers.filter { it.isVisibleIn(visibleWidth, visibleHeight) }
            }
        }
    }
    // The key is whether the sheet is closed, not its offset. Bottom padding is therefore
    // reapplied only when the sheet opens or closes, using the offset current at that moment.
    LaunchedEffect(sheetPx.intValue == 0, mapRef.value) {
        withContext(Dispatchers.Main.immediate) {
            mapRef.value?.moveCamera(
                CameraUpdateFactory.paddingTo(0.0, 0.0, 0.0, sheetPx.intValue.toDouble())
            )
        }
    }
    val listedIds = listed.map { it.second.id }.toSet()
    val focus = state.focusRequest
    // Focus is applied only on an uncovered, positioned map. It re-runs when the sheet offset
    // changes so the result accounts for the new offset.
    LaunchedEffect(focus, mapRef.value, positioned.value, canonical, covered, sheetPx.intValue) {
        withContext(Dispatchers.Main.immediate) {
            val map = mapRef.value
            if (focus == null || map == null || covered || !positioned.value) return@withContext
            state.applyFocus(map, focus, canonical, spanish, reduceMotion, sheetPx.intValue)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .clipToBounds()
            .testTag("event-map")
            .onSizeChanged { size ->
                mapSize.value = size
                // rise.settle runs once, on the first measurement with a non-zero height. Later
                // resizes update only mapSize.
                if (!measured.value && size.height > 0) {
                    measured.value = true
                    rise.settle(with(density) { size.height.toDp() })
                }
            }
    ) {
        MapSurfaceChromeLayer(
            view = view,
            spanish = spanish,
            markers = markers,
            partition = partition,
            state = state,
            readout = readout,
            density = density,
            intent = intent,
            reduceMotion = reduceMotion,
            listed = listed,
            approximateIDs = approximateIDs,
            dayOf = dayOf,
            allUpcoming = allUpcoming,
            now = now,
            savedIds = savedIds,
            onOpenEvent = onOpenEvent,
            link = link,
            listedIds = listedIds,
            nearMe = nearMe,
            canonical = canonical,
            connected = connected,
            styleFailed = styleFailed,
            bannerSize = bannerSize,
            visibleMarkers = visibleMarkers,
            placementIndex = placementIndex,
            mapRef = mapRef,
            legendSize = legendSize,
            mapSize = mapSize,
            searchSize = searchSize,
            sheetPx = sheetPx,
            filterSize = filterSize,
            lastError = lastError
        )
    }
}


@Composable
private fun FrozenSpinner(reduceMotion: Boolean, dark: Boolean, trackColor: Color, modifier: Modifier) {
    if (reduceMotion || dark) {
        // A static ring stands in for the spinner when motion is reduced or the theme is dark.
        Box(
            modifier = modifier.border(2.dp, trackColor, CircleShape)
        )
    } else {
        CircularProgressIndicator(
            modifier = modifier,
            color = Color.White,
            strokeWidth = 2.dp
        )
    }
}

@Composable
private fun MapConnectionBanner(accent: Color, spanish: Boolean, modifier: Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .background(
                color = FgTheme.palette.mapChrome,
                shape = FgShapes.medium
            )
            .border(1.dp, accent.copy(alpha = 0.35f), FgShapes.medium)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Decorative leading pulse.
        Box(
            modifier = Modifier.size(12.dp),
            contentAlignment = Alignment.Center
        ) {
            PulsingDot(color = accent, diameter = 6.dp, pristine = false, modifier = Modifier)
        }
        Text(
            text = if (spanish) "Sin conexión con el mapa" else "Map disconnected",
            style = FgType.footnote,
            color = FgSwatch.black,
            maxLines = 1
        )
    }
}

@Composable
private fun MapUnavailableOverlay(spanish: Boolean, onReload: () -> Unit, modifier: Modifier) {
    Box(
        modifier = modifier.border(
            0.5.dp,
            FgTheme.palette.outlineVariant.copy(alpha = 0.6f),
            FgShapes.extraLarge
        ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .testTag("event-map-unavailable")
                .semantics(mergeDescendants = true) {
                    // With mergeDescendants, the column and its texts are announced as this single
                    // description.
                    contentDescription = if (spanish) {
                        "Mapa no disponible. Cambia a lista o intenta recargar el mapa."
                    } else {
                        "Map unavailable. Use the list view or reload the map."
                    }
                }
        ) {
            Text(
                text = if (spanish) "Mapa no disponible" else "Map unavailable",
                style = FgType.title1Emphasized,
                color = FgTheme.palette.textPrimary,
                textAlign = TextAlign.Center
            )
            Text(
                text = if (spanish) {
                    "De momento puedes usar la lista de abajo."
                } else {
                    "You can still use the list below."
                },
                style = FgType.body,
                color = FgTheme.palette.textSecondary,
                textAlign = TextAlign.Center
            )
            Button(
                onClick = onReload,
                modifier = Modifier.semantics {
                    contentDescription = if (spanish) "Recargar mapa" else "Reload map"
                }
            ) {
                Text(if (spanish) "Recargar" else "Reload")
            }
        }
    }
}
