/*
 * Renders the events map pane: rows for the chosen day or range are built off the main thread from
 * the feed, grouped into map locations, and drawn as markers over a MapLibre MapView together with
 * a rising list sheet. EventMapPane builds the rows, approximate ids and list-to-map link state,
 * then hands them to MapSurface. MapSurface owns the MapView, and the listeners that
 * mapDisposableEffect attaches feed a camera readout, the shared MapIdle flags and two tick
 * counters. Those ticks key the marker placement and the on-screen filtering that
 * MapSurfaceContent draws beside the controls and the sheet. MapScreenState is shared throughout
 * and holds the selection, show-all, link, focus and reveal requests. The markers depend on an
 * ordered sequence: the map is published by getMapAsync, the fit effect positions the camera, and
 * the rise settles before markers are placed.
 */
package com.ixlevo

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color as AndroidColor
import android.graphics.PointF
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixlevo.fultongrid.android.ApproximateIdsTask
import com.ixlevo.fultongrid.android.BaseEventsTask
import com.ixlevo.fultongrid.android.MapListScrollCheck
import com.ixlevo.fultongrid.android.MapListSheetItems
import com.ixlevo.fultongrid.android.MapSurfaceAnchorPx
import com.ixlevo.fultongrid.android.MapSurfaceChooseNorth
import com.ixlevo.fultongrid.android.fitMapCamera
import com.ixlevo.fultongrid.android.pollMapConnection
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Projection
import org.maplibre.android.maps.Style

/**
 * Style document handed to MapLibre's Style.Builder.fromUri when the map loads its style.
 */
const val OPEN_FREE_MAP_STYLE = "https://tiles.openfreemap.org/styles/liberty"

// Only the top corners are rounded; the pane runs down to the bottom edge.
private val MapPaneShape = FgContinuousShape(18.dp, corners = setOf(FgCorner.TopStart, FgCorner.TopEnd))

/**
 * Survives recreation through MapScreenState.Saver; the initializer lambda runs only when nothing
 * was restored, so a restored selection or open state wins over these starting values.
 */
@Composable
fun rememberMapScreenState(): MapScreenState =
    rememberSaveable(saver = MapScreenState.Saver) { MapScreenState(false, null, null, false) }

/**
 * The map pane: a top-rounded surface with a soft shadow, holding the rise
 * handle above the map surface. No border.
 */
@Composable
fun EventMapPane(
    state: MapScreenState,
    /** The full dated feed; the map rows are built from it off the main thread. */
    feed: ManagedFeed,
    /** The selected calendar day as a `YYYY-MM-DD` string. */
    dayKey: String,
    /** "From Today" — no upper date bound. */
    allUpcoming: Boolean,
    /** Active category filter (raw bucket string, `null` = All). */
    category: String?,
    /** Spanish locale. */
    spanish: Boolean,
    /** Injected now. */
    now: Instant,
    /** The shared rising-sheet height. */
    rise: MapRiseState,
    /** Saved ids. */
    savedIds: Set<String>,
    covered: Boolean,
    /** Open an event's detail. */
    onOpenEvent: (String, String) -> Unit,
    modifier: Modifier = Modifier,
    /** Near me owner. Null keeps the un-annotated rows. */
    nearMe: NearMeHandle? = null,
    /** Its revision is part of the rows scope, so a change rebuilds the map rows. */
    visibility: EventVisibility? = null,
) {
    // Derived from the injected now, not the system clock, so the day used for the row scope only
    // moves when now does.
    val today = fresnoToday(now)
    val todayKey = today.toString()
    // Back first clears a selection or show-all; only then does it close the
    // pane and lower the rising sheet.
    BackHandler(state.open) {
        // Both checks must fail before the pane closes, so with a selection or show-all active,
        // the first back press only clears them and a second one closes the pane and lowers the
        // sheet.
        if (state.selection == null && !state.showAll) {
            state.close()
            rise.lower(true)
        } else {
            // The linked highlight is dropped together with the selection and show-all, so the
            // pane stays open with nothing marked.
            state.clearLinked()
            state.selection = null
            state.showAll = false
        }
    }
    // The approximate-location ids are computed off the main thread.
    val approx by produceState(emptySet<String>(), feed) {
        // Keyed on the feed instance, so a new feed recomputes the set; until the first result
        // arrives the set is empty and no marker or card is treated as approximate.
        value = withContext(Dispatchers.Default) { ApproximateIdsTask(feed)(this) }
    }
    // Unlike scopeKey below, the fit key holds only the day, range and category, so a rebuild
    // caused by the minute ticking or a visibility change refreshes the rows without refitting the
    // camera.
    val fitKey = MapFitKey(dayKey, allUpcoming, category)
    // Rows are stamped with the scope they were built for; the minute and the
    // visibility revision are part of that scope, so either change rebuilds.
    val scopeKey = MapRowsScope(dayKey, allUpcoming, category, today,
        now.epochSecond / 60, visibility?.revision ?: 0)
    // Keyed on the feed identity and the scope, so crossing a minute rebuilds: epochSecond 119 and
    // 120 give minutes 1 and 2. The previous snapshot stays in value while the new build runs,
    // which is why it is filtered through currentRows below.
    val latestRows by produceState<MapRowsSnapshot?>(null, FeedIdentity(feed), scopeKey) {
        value = MapRowsSnapshot(feed, scopeKey, withContext(Dispatchers.Default) {
            BaseEventsTask(feed, dayKey, allUpcoming, category, today, now, visibility)(this)
        })
    }
    // Null until this input's rows are built — never a previous feed's rows.
    val rows = latestRows?.currentRows(feed, scopeKey)
    // Stays null while rows are pending, and MapSurface treats a null partition as "not ready", so
    // no fit or marker placement happens on partial input.
    val partition = remember(rows, approx) {
        rows?.let { list -> MapGrouping.partition(list.map { it.second }, approx) }
    }
    // The map's own id map off the same visible rows — {eventId → href}.
    val rowHrefs = remember(rows) { rows?.associate { it.second.id to it.first } ?: emptyMap() }
    // Pending rows give an empty canonical list, so the link state and near-me projection below
    // see no ids rather than the previous scope's.
    val canonicalRows = remember(rows) { EventMapLinkRows.canonical(rows ?: emptyList()) }
    // Without a near-me owner there is no projection and the link rows fall back to the canonical
    // order; with one, the owner derives its rows from the canonical rows, reading each event from
    // the pair's second element.
    val nearProjection = when {
        nearMe == null -> null
        else -> nearMe.rows(canonicalRows) { it.second }
    }
    val rowsForLink = nearProjection?.rows ?: canonicalRows
    // The link scope uses the same day, range and category as the fit key, so a filter change
    // moves both together.
    val scope = EventMapLinkRows.scope(dayKey, allUpcoming, category)
    // While rows are pending the stored link is used as is; otherwise it is
    // made active for the open state and synchronized with the visible ids.
    val safeLinkState = if (rows == null) {
        state.link
    } else {
        // synchronize receives the canonical ids, not the near-me ordering, so what the link
        // considers visible does not depend on the near-me projection.
        state.link.active(state.open).synchronize(canonicalRows.map { it.second.id }, scope)
    }
    // SideEffect runs after each successful composition, so the screen state is changed only once
    // the frame commits, never while composing.
    SideEffect { syncMapEffect(state, fitKey, rows, safeLinkState, rowsForLink, dayKey, allUpcoming, spanish) }
    val palette = FgTheme.palette
    // The background box and the column are stacked in the same Box; the column draws the handle
    // and map on top of the shadowed panel.
    Box(modifier.fillMaxSize()) {
        // Shadow and panel background share the pane shape so the shadow tracks it.
        Box(Modifier
            .fillMaxSize()
            .padding(top = 12.dp)
            .fgShadow(MapPaneShape, FgShadows.mapPaneTop)
            .background(palette.panel, MapPaneShape))
        Column(Modifier.fillMaxSize()) {
            MapRiseHandle(rise, spanish)
            // dataKey is passed only once rows exist. On a day change it goes to null and then to
            // the new fit key when the rows land, and that change relaunches the camera-fit effect
            // in MapSurface.
            MapSurface(
                state,
                partition,
                if (rows != null) fitKey else null,
                fitKey,
                approx,
                rowHrefs,
                allUpcoming,
                spanish,
                now,
                rise,
                savedIds,
                covered,
                onOpenEvent,
                Modifier.weight(1f).fillMaxWidth(),
                canonicalRows,
                rowsForLink,
                safeLinkState,
                nearMe,
            )
        }
    }
}

// Keeps the screen state in step with what was composed: a new scope drops the selection, and once
// the rows are built the link (and a pending entry for this day) is applied.
private fun syncMapEffect(
    state: MapScreenState,
    fitKey: MapFitKey,
    rows: List<Pair<String, Event>>?,
    link: EventMapLinkState,
    listed: List<Pair<String, Event>>,
    dayKey: String,
    allUpcoming: Boolean,
    spanish: Boolean,
) {
    // Runs before the link is applied, so a new fit key has already reset the selection when the
    // snapshot for the new scope is laid over it.
    state.synchronizeScope(fitKey)
    // Skipped while rows are pending, so the link is never applied against an empty id set; the
    // ids come from the listed rows, near-me order included.
    if (rows != null) state.applyLinkedSnapshot(link, listed.mapTo(HashSet()) { it.second.id }, dayKey, allUpcoming, spanish)
}

@Composable
private fun MapRiseHandle(state: MapRiseState, spanish: Boolean) {
    // The handle is a 36 dp strip whose 34 dp touch target and 5 dp grabber are both aligned to
    // its bottom.
    val palette = FgTheme.palette
    val density = LocalDensity.current
    // Drag threshold in pixels; at a density of 2.75, 24 dp is 66 px, and a drag must pass it in
    // either direction to change the rise.
    val dragPx = with(density) { 24.dp.toPx() }
    // Sum of the vertical deltas since the current drag began; negative means upward. It is reset
    // in onDragStarted so each gesture starts from zero.
    var accumulated by remember { mutableFloatStateOf(0f) }
    val draggableState = rememberDraggableState { delta ->
        accumulated += delta
    }
    // A target of 1f is treated as fully risen, so the label and the click action both flip on
    // that exact value.
    val label = if (state.target == 1f) MapText.risen(spanish) else MapText.expand(spanish)
    Box(Modifier.fillMaxWidth().height(36.dp)) {
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(34.dp)
                .testTag("map-expand-handle")
                .semantics(mergeDescendants = false) {
                    // Gives the handle a button role and a tap action for accessibility services,
                    // separate from the drag gesture.
                    role = Role.Button
                    contentDescription = label
                    onClick {
                        // Returning true from the semantics action reports the click as handled.
                        if (state.target == 1f) state.lower() else state.raise()
                        true
                    }
                }
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Vertical,
                    onDragStarted = { accumulated = 0f },
                    onDragStopped = { velocity ->
                        // Use the fling-projected end only when it carries further than the drag itself.
                        var projected = fgProjectedEnd(accumulated, velocity)
                        if (!(abs(projected) > abs(accumulated))) projected = accumulated
                        when {
                            // With dragPx 66: a drag of −40 px projected to −90 keeps −90, which
                            // is past −66, so the sheet rises. A projection of +10 against a −40
                            // drag does not carry further, so −40 is used and nothing changes.
                            projected < -dragPx -> state.raise()
                            projected > dragPx -> state.lower()
                        }
                    },
                )
        )
        // Purely visual grabber, 36×5 dp, 9.5 dp above the bottom inside the touch target; it
        // carries no semantics of its own.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 9.5.dp)
                .size(width = 36.dp, height = 5.dp)
                .background(palette.mapHandle, MapCapsule)
        )
    }
}

// True when the segment between the two reference points crosses the visible map area.
internal fun fultonInView(map: MapLibreMap, canvas: IntSize): Boolean {
    // A canvas that has not been measured counts as out of view, so grid north can't be kept
    // before layout.
    if (canvas.width < 1 || canvas.height < 1) return false
    val projection = map.projection
    // The two fixed coordinates are the ends of the tested segment; both are projected to screen
    // pixels at the current camera.
    val leftTop = projection.toScreenLocation(LatLng(36.743062, -119.800188))
    val rightBottom = projection.toScreenLocation(LatLng(36.728595, -119.784288))
    // Both ends are shifted so the canvas centre is the origin; on a 1080×1920 canvas, a point at
    // (540, 960) becomes (0, 0), and the visible box spans ±540 by ±960.
    val halfW = canvas.width / 2.0
    val halfH = canvas.height / 2.0
    return MapNorth.segmentMeetsBox(
        leftTop.x - halfW, leftTop.y - halfH,
        rightBottom.x - halfW, rightBottom.y - halfH,
        halfW, halfH,
    )
}

/**
 * Builds a flat camera position; tilt is always 0, matching the disabled tilt gestures.
 */
internal fun position(
    lat: Double,
    lon: Double,
    zoom: Double,
    bearing: Double,
): CameraPosition =
    CameraPosition.Builder()
        .target(LatLng(lat, lon))
        .zoom(zoom)
        .bearing(bearing)
        .tilt(0.0)
        .build()

@Composable
private fun MapSurface(
    state: MapScreenState,
    partition: MapPartition?,
    dataKey: MapFitKey?,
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
    nearMe: NearMeHandle?
) {
    val palette = FgTheme.palette
    val dark = palette.isDark
    val density = LocalDensity.current
    val reduceMotion = fgReduceMotion()
    // The parsed land colour is the MapView's foreground load colour, so the area before tiles
    // draw matches the theme's land.
    val land = AndroidColor.parseColor(MapStyleTable.land(dark))
    // The view is remembered once per surface; covered and the land colour only reach it through
    // the lifecycle observer and the creation options.
    val view = rememberMapViewWithLifecycle(covered, land)
    // Null until getMapAsync delivers the map and cleared again when the listener effect is
    // disposed; the effects below are keyed on it.
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val readout = remember { MapCameraReadout() }
    val intent = remember { MapCameraIntent() }
    // Frame tick, bumped by both the move and idle listeners; reading it makes the on-screen
    // marker filter re-run each camera frame.
    val placementIndex = remember { mutableIntStateOf(0) }
    // Idle tick, bumped only on camera idle; it keys marker placement, so markers are rebuilt
    // after the camera settles, not during a move.
    val idleGeneration = remember { mutableIntStateOf(0) }
    val mapSize = remember { mutableStateOf(IntSize.Zero) }
    // Readiness gate shared by the scale readout, camera recording, grid-north fallback, marker
    // placement and focus handling; it is handed to fitMapCamera.
    val positioned = remember { mutableStateOf(false) }
    // The fit key last applied, so each key moves the camera once.
    val fitted = remember { mutableStateOf<MapFitKey?>(null) }
    // Set by the style-load failure listener and cleared by a finished style load;
    // MapSurfaceContent shows a notice while it is true.
    val styleFailed = remember { mutableStateOf(false) }
    val connected = remember { mutableStateOf(true) }
    // Holds the text of the live-region announcement that MapSurfaceContent reads; an empty string
    // means nothing is announced.
    val lastError = remember { mutableStateOf("") }
    val measured = remember { mutableStateOf(false) }
    // Sheet offset in pixels.
    val sheetPx = remember { mutableIntStateOf(0) }
    // Filled from MapSurfaceContent's show-list capsule; it becomes the label-avoidance rectangle
    // at 16 dp from the top-left.
    val legendSize = remember { mutableStateOf(IntSize.Zero) }
    val filterSize = remember { mutableStateOf(IntSize.Zero) }
    // Filled from the scale label aligned bottom-end, and used both as an obstacle and to keep the
    // attribution off that corner.
    val searchSize = remember { mutableStateOf(IntSize.Zero) }
    // Null whenever the offline notice is not composed; its dispose handler resets this to null.
    val bannerSize = remember { mutableStateOf<IntSize?>(null) }
    // Registers the map with the idle tracker while this surface is composed.
    DisposableEffect(Unit) {
        // Keyed on Unit, so attach runs once each time this surface enters composition.
        MapIdle.attach()
        onDispose { }
    }
    // Published every composition, so the shared idle tracker always reflects whether the map is
    // covered.
    SideEffect { MapIdle.covered = covered }
    DisposableEffect(view) {
        // Keyed on the view, which is remembered once, so the listeners are added once per surface
        // and removed on dispose. The Spanish flag serves as the metric switch, and dark and
        // reduceMotion are read when the effect starts.
        val job = mapDisposableEffect(
            view = view,
            styleFailed = styleFailed,
            intent = intent,
            readout = readout,
            metric = spanish,
            ready = positioned,
            viewSize = mapSize,
            frameTick = placementIndex,
            screen = state,
            instant = reduceMotion,
            noteText = lastError,
            idleTick = idleGeneration,
            dark = dark,
            mapState = mapRef
        )
        onDispose { job.dispose() }
    }
    LaunchedEffect(Unit) {
        // Runs on the main dispatcher for as long as the surface is composed, with the connection
        // and style-failure states handed in for pollMapConnection to drive.
        withContext(Dispatchers.Main.immediate) {
            pollMapConnection(connected = connected, styleFailed = styleFailed, map = mapRef, dark = dark)
        }
    }
    // The style, camera, and projection are only valid on MapLibre's main thread.
    LaunchedEffect(mapRef.value, mapSize.value, partition, dataKey) {
        withContext(Dispatchers.Main.immediate) {
            val map = mapRef.value
            // fitted equals fitKey once a key has been applied. If a rows rebuild at the next
            // minute changes the partition, the effect relaunches but returns here and leaves the
            // camera where the person moved it.
            if (map == null || partition == null || mapSize.value == IntSize.Zero || fitted.value == fitKey) {
                return@withContext
            }
            fitMapCamera(partition, dataKey, fitKey, density, state, readout, intent, mapRef, mapSize, positioned, fitted, spanish, idleGeneration, reduceMotion)
        }
    }

    // True once the rise animation has reached its target.
    val riseSettled by remember { derivedStateOf { rise.fraction == rise.target } }
    // The map size captured the last time the rise settled.
    var settledSize by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(riseSettled, mapSize.value) {
        // The size is copied only when the rise has settled, so marker placement, keyed on
        // settledSize, is not rebuilt on every frame of the rise animation.
        if (riseSettled) settledSize = mapSize.value
    }
    val measurer = rememberTextMeasurer()
    val fontScale = density.fontScale
    // Pixel sizes become dp here; at density 2.7, a 1080 px wide map is 400 dp.
    val widthDp = mapSize.value.width.toDouble() / density.density
    // The first, fixed obstacle is a 130×48 dp box 8 dp in from the top-right corner, where
    // MapNorthControl is aligned; on a 400 dp wide map it starts at x = 262.
    val heightDp = mapSize.value.height.toDouble() / density.density
    // Screen areas, in dp, that marker labels must stay clear of.
    val obstacleRects = listOfNotNull(
        RectDp(widthDp - 8 - 130, 8.0, 130.0, 48.0),
        searchSize.value.takeIf { it.height > 0 }?.let { size ->
            val width = size.width.toDouble() / density.density
            val height = size.height.toDouble() / density.density
            // The scale label is aligned bottom-end with no padding, so its rectangle sits flush
            // with that corner.
            RectDp(widthDp - width, heightDp - height, width, height)
        },
        filterSize.value.takeIf { it.height > 0 }?.let { size ->
            val width = size.width.toDouble() / density.density
            val height = size.height.toDouble() / density.density
            // Matches the attribution's BottomStart placement with 8 dp padding: x = 8 and the
            // bottom edge 8 dp above the map's bottom.
            RectDp(8.0, heightDp - 8 - height, width, height)
        }
    )
    val bannerRects = listOfNotNull(
        bannerSize.value?.let { size ->
            val width = size.width.toDouble() / density.density
            val height = size.height.toDouble() / density.density
            // Centred horizontally at 64 dp from the top, the offline notice's own top padding; a
            // 300 dp notice on a 400 dp map starts at x = 50.
            RectDp((widthDp - width) / 2, 64.0, width, height)
        }
    )
    // Matches the capsule's 16 dp start and top padding; a zero height means it has not been
    // measured and adds no rectangle.
    val legendRectNow = legendSize.value.takeIf { it.height > 0 }?.let { size ->
        RectDp(
            16.0,
            16.0,
            size.width.toDouble() / density.density,
            size.height.toDouble() / density.density
        )
    }
    // The placement block reads the rectangles through these holders; the sizes behind them are
    // remember keys (the scale label only by height), not the rectangles themselves.
    val obstacles = rememberUpdatedState(obstacleRects)
    val legendRect = rememberUpdatedState(legendRectNow)
    val banners = rememberUpdatedState(bannerRects)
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
        // The idle generation is captured at build time and published after composition, so
        // MapIdle can tell which camera idle the current markers were placed for.
        val generation = MapIdle.idleGeneration
        val map = mapRef.value
        // Markers need the map, a partition, a positioned camera and a settled non-zero size;
        // otherwise the list is empty and nothing is drawn.
        val built = if (map != null && partition != null && positioned.value &&
            settledSize.width != 0 && settledSize.height != 0
        ) {
            val projection = map.projection
            // Each group's coordinate is projected at the current camera and converted to dp, so
            // clustering works in the same units as the obstacle rectangles.
            val points = partition.groups.associate { group ->
                val point = projection.toScreenLocation(
                    LatLng(group.id.latitude, group.id.longitude)
                )
                group.id to ScreenPointDp.fromPixels(point.x, point.y, density.density)
            }
            val placed = MapClustering.placed(partition.groups, points)
            // The lambda maps a dp point back to a coordinate by scaling it to pixels and
            // unprojecting, which lets the marker builder anchor a moved label.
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
    // Runs after the frame commits, so the published generation always belongs to the markers
    // actually composed.
    SideEffect { MapIdle.placementGeneration = placement.second }
    // The derived state is rebuilt whenever a new marker list arrives, and reading the frame tick
    // inside makes every camera frame re-check which markers are on screen.
    val visibleMarkers = remember(markers) {
        derivedStateOf {
            // Read so each camera update re-evaluates which markers are on screen.
            placementIndex.intValue
            val map = mapRef.value
            val size = mapSize.value
            if (map == null || size == IntSize.Zero) {
                // Before the map or size exists, no marker can be projected, so all of them pass
                // through.
                markers
            } else {
                visibleMarkerIds(density, markers, placementIndex, mapSize, mapRef).let { ids -> markers.filter { it.id in ids } }
            }
        }
    }
    // Keyed on whether the sheet is shown, not on its height. Growing the sheet from 300 to 420 px
    // adds no new padding; showing or hiding it applies the current height as bottom padding.
    LaunchedEffect(sheetPx.intValue == 0, mapRef.value) {
        withContext(Dispatchers.Main.immediate) {
            mapRef.value?.moveCamera(
                CameraUpdateFactory.paddingTo(0.0, 0.0, 0.0, sheetPx.intValue.toDouble())
            )
        }
    }
    // Ids of the listed rows, used to highlight and to limit which events a marker tap may link.
    val listedIds = listed.map { it.second.id }.toSet()
    val focus = state.focusRequest
    // covered, positioned and the map are keys, so a request that arrives while the map is covered
    // or unpositioned is retried as soon as those change.
    LaunchedEffect(focus, mapRef.value, positioned.value, canonical, covered, sheetPx.intValue) {
        withContext(Dispatchers.Main.immediate) {
            val map = mapRef.value
            if (focus == null || map == null || covered || !positioned.value) return@withContext
            focusRequestedEvent(focus, covered, state, canonical, spanish, reduceMotion, mapRef, positioned, sheetPx)
        }
    }

    // BoxWithConstraints supplies the maxWidth and maxHeight that MapSurfaceContent uses to size
    // the capsule, attribution and sheet.
    BoxWithConstraints(
        modifier = modifier
            .clipToBounds()
            .testTag("event-map")
            .onSizeChanged { size ->
                onSizeChanged(density, rise, mapSize, measured, size)
            }
    ) {
        // The chrome layer receives the raw states, so child controls write their measured sizes
        // straight into the holders that drive marker placement here.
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
    // Both branches share the caller's modifier, so the static ring takes the same size as the
    // indicator.
    if (reduceMotion || dark) {
        // A static ring stands in for the spinner when motion is reduced or the theme is dark.
        Box(
            modifier = modifier.border(2.dp, trackColor, CircleShape)
        )
    } else {
        // A white, 2 dp stroke indicator, shown only with motion allowed and a light theme.
        CircularProgressIndicator(
            modifier = modifier,
            color = Color.White,
            strokeWidth = 2.dp
        )
    }
}

@Composable
private fun MapConnectionBanner(accent: Color, spanish: Boolean, modifier: Modifier) {
    // Draws the disconnection notice as a pill with a translucent accent border.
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
            // The dot sits in a fixed 12 dp box, so the text does not shift as it pulses.
            PulsingDot(color = accent, diameter = 6.dp, pristine = false, modifier = Modifier)
        }
        // Kept to one line so the banner height stays constant in both languages.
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
    // A rounded, bordered card telling the user the map is unavailable, with a reload button.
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
                    // The description covers the merged title and body, so a screen reader hears
                    // one summary instead of the two lines.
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
            // The button carries its own description, so reload stays reachable as a separate
            // element inside the merged column.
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

/**
 * Returns the published map, null until getMapAsync delivers it and after disposal.
 */
private fun currentMap(state: MutableState<MapLibreMap?>): MapLibreMap? = state.value

/** Reads the frame tick, bumped on every camera move and camera idle. */
private fun readFrameTick(state: MutableIntState): Int = state.intValue

/** Reads the idle tick, bumped once on each camera-idle event. */
fun readIdleTick(state: MutableIntState): Int = state.intValue

// Accessors for the surface's state holders.
private fun viewSizeOf(state: MutableState<IntSize>): IntSize = state.value
/**
 * The setters below replace the whole value, so each write is one state change observed by readers
 * of that holder.
 */
private fun setViewSize(state: MutableState<IntSize>, size: IntSize) { state.value = size }
private fun isReady(state: MutableState<Boolean>): Boolean = state.value
private fun setReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun fitKeyOf(state: MutableState<MapFitKey>): MapFitKey = state.value
private fun styleFailedFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setStyleFailedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun settleArmed(state: MutableState<Boolean>): Boolean = state.value
fun setSettleArmed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun noteTextOf(state: MutableState<String>): String = state.value
private fun booted(state: MutableState<Boolean>): Boolean = state.value
private fun setBooted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun redrawTick(state: MutableIntState): Int = state.intValue
private fun overlaySizeOf(state: MutableState<IntSize>): IntSize = state.value
private fun setOverlaySize(state: MutableState<IntSize>, value: IntSize) { state.value = value }
private fun stageSizeOf(state: MutableState<IntSize>): IntSize = state.value
private fun setStageSize(state: MutableState<IntSize>, value: IntSize) { state.value = value }
private fun frameSizeOf(state: MutableState<IntSize>): IntSize = state.value
private fun setFrameSize(state: MutableState<IntSize>, value: IntSize) { state.value = value }
private fun boxSizeOf(state: MutableState<IntSize?>): IntSize? = state.value
private fun fitSizeOf(state: MutableState<IntSize>): IntSize = state.value
private fun setFitSize(state: MutableState<IntSize>, value: IntSize) { state.value = value }

internal fun applyCameraMove(
    instant: Boolean,
    map: MapLibreMap,
    position: CameraPosition,
    durationMs: Int,
) {
    // Callers pass reduceMotion as instant, so with reduced motion every programmatic move jumps
    // instead of animating for durationMs.
    if (instant) map.moveCamera(CameraUpdateFactory.newCameraPosition(position))
    else map.animateCamera(CameraUpdateFactory.newCameraPosition(position), durationMs)
}

internal fun updateScale(
    metric: Boolean,
    readout: MapCameraReadout,
    ready: MutableState<Boolean>,
    viewSize: MutableState<IntSize>,
    map: MapLibreMap,
) {
    // Until the camera is positioned and the view measured, the previous scale text stays in
    // place.
    if (!isReady(ready) || viewSizeOf(viewSize).width < 1) return
    // The distance is measured across the full width at half height; if 1080 px spans 2,000 m, the
    // reading is built from 2000.0.
    val mid = viewSizeOf(viewSize).height / 2f
    val meters =
        map.projection
            .fromScreenLocation(PointF(0f, mid))
            .distanceTo(map.projection.fromScreenLocation(PointF(viewSizeOf(viewSize).width.toFloat(), mid)))
    val readingText = MapText.scaleReading(metric, meters)
    // The write is skipped when the text is unchanged, though the listeners call this on every
    // frame.
    if (readingText != readout.scale) readout.scale = readingText
}

private fun DisposableEffectScope.mapDisposableEffect(
    view: MapView,
    styleFailed: MutableState<Boolean>,
    intent: MapCameraIntent,
    readout: MapCameraReadout,
    metric: Boolean,
    ready: MutableState<Boolean>,
    viewSize: MutableState<IntSize>,
    frameTick: MutableIntState,
    screen: MapScreenState,
    instant: Boolean,
    noteText: MutableState<String>,
    idleTick: MutableIntState,
    dark: Boolean,
    mapState: MutableState<MapLibreMap?>,
): DisposableEffectResult {
    // posted is the shared camera intent; the listeners record gesture moves, idle bearings and
    // north choices on it.
    val posted = intent
    // Set only inside getMapAsync; the camera listeners return early while it is still null, and
    // dispose uses it to detach them.
    var map: MapLibreMap? = null
    // A load failure sets the style-failed flag; a finished style load clears it again.
    val onFailLoading =
        MapView.OnDidFailLoadingMapListener {
            setStyleFailedFlag(styleFailed, true)
            MapIdle.styleFailed = true
        }
    val onStyleLoaded =
        MapView.OnDidFinishLoadingStyleListener {
            setStyleFailedFlag(styleFailed, false)
            MapIdle.styleFailed = false
        }
    // Track render and tile-idle state in MapIdle.
    val onWillRender = MapView.OnWillStartRenderingMapListener { MapIdle.renderedFully = false }
    val onRendered = MapView.OnDidFinishRenderingMapListener { fully -> MapIdle.renderedFully = fully }
    val onBecameIdle = MapView.OnDidBecomeIdleListener { MapIdle.tilesIdle = true }
    val onFrameRendered =
        MapView.OnDidFinishRenderingFrameListener { fully, _, _ -> if (!fully) MapIdle.tilesIdle = false }

    // A gesture-started move marks the intent as moved by the person.
    val onMoveStarted =
        MapLibreMap.OnCameraMoveStartedListener { reason ->
            MapIdle.moving = true
            MapIdle.tilesIdle = false
            // Only gesture-started moves are marked, so moves made through the API, such as fits
            // and north changes, leave personMoved untouched.
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                posted.personMoved = true
            }
        }
    // While the camera moves, update the bearing and the scale readout and bump the frame tick.
    val onMove =
        MapLibreMap.OnCameraMoveListener {
            // Bearing, scale and the frame tick are updated on each move so the compass, scale
            // label and visible-marker filter follow the camera live.
            val active = map ?: return@OnCameraMoveListener
            readout.bearing = active.cameraPosition.bearing
            updateScale(metric, readout, ready, viewSize, active)
            setIntState10(frameTick, readFrameTick(frameTick) + 1)
        }
    // When the camera settles: record the position, recompute fulton-in-view, and with grid north
    // chosen but Fulton out of view, switch back to true north.
    val onCameraIdle =
        MapLibreMap.OnCameraIdleListener {
            MapIdle.moving = false
            val active = map ?: return@OnCameraIdleListener
            val settled = active.cameraPosition
            readout.bearing = settled.bearing
            updateScale(metric, readout, ready, viewSize, active)
            setIntState10(frameTick, readFrameTick(frameTick) + 1)
            // Record where the camera settled, once the map is ready.
            if (isReady(ready)) {
                // Only recorded once ready, so the camera position of a fit still in progress is
                // not saved as the person's view.
                settled.target?.let {
                    screen.camera = CameraTarget(it.latitude, it.longitude, settled.zoom)
                }
                readout.settled = true
            }
            readout.fultonInView = fultonInView(active, viewSizeOf(viewSize))
            // The settled bearing is reported to the intent before any grid-north fallback is
            // decided.
            posted.idle(settled.bearing)
            if (isReady(ready) && readout.gridNorth && !readout.fultonInView) {
                // True north is chosen on the intent before the move starts, so the 350 ms
                // animation that follows is already registered as a true-north move.
                posted.choose(false)
                settled.target?.let { center ->
                    applyCameraMove(
                        instant,
                        active,
                        position(center.latitude, center.longitude, settled.zoom, 0.0),
                        350,
                    )
                }
                // The announcement goes to the live-region text that MapSurfaceContent reads, with
                // the Spanish flag choosing its language.
                setSurfaceString(noteText, MapText.trueNorthAnnouncement(metric))
            }
            // Bump the idle generation and the idle tick.
            val g = MapIdle.idleGeneration + 1
            MapIdle.idleGeneration = g
            setIntState34(idleTick, readIdleTick(idleTick) + 1)
        }
    // The view-level listeners are added before the map exists, so style and render failures
    // during start-up are still seen.
    view.addOnDidFailLoadingMapListener(onFailLoading)
    view.addOnDidFinishLoadingStyleListener(onStyleLoaded)
    view.addOnWillStartRenderingMapListener(onWillRender)
    view.addOnDidFinishRenderingMapListener(onRendered)
    view.addOnDidBecomeIdleListener(onBecameIdle)
    view.addOnDidFinishRenderingFrameListener(onFrameRendered)
    // The map's gesture settings repeat the view's creation options, and the camera listeners are
    // added before the map is published to compose state.
    view.getMapAsync { m ->
        map = m
        m.uiSettings.apply {
            setRotateGesturesEnabled(true)
            setTiltGesturesEnabled(false)
            setCompassEnabled(false)
            setLogoEnabled(false)
            setAttributionEnabled(false)
        }
        m.addOnCameraMoveStartedListener(onMoveStarted)
        m.addOnCameraMoveListener(onMove)
        m.addOnCameraIdleListener(onCameraIdle)
        // MapStyle.apply runs in the style-loaded callback, since layers can be restyled only once
        // the style exists.
        m.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { style ->
            // Apply the app's layer styling once the style has loaded.
            MapStyle.apply(style, dark)
        }
        // Publish the loaded map to the compose state.
        setSurfaceMap(mapState, m)
    }
    // Listeners are removed in the same set they were added; map is null when getMapAsync never
    // delivered, and the safe calls then skip the camera listeners.
    return onDispose {
        view.removeOnDidFailLoadingMapListener(onFailLoading)
        view.removeOnDidFinishLoadingStyleListener(onStyleLoaded)
        view.removeOnWillStartRenderingMapListener(onWillRender)
        view.removeOnDidFinishRenderingMapListener(onRendered)
        view.removeOnDidBecomeIdleListener(onBecameIdle)
        view.removeOnDidFinishRenderingFrameListener(onFrameRendered)
        map?.removeOnCameraMoveStartedListener(onMoveStarted)
        map?.removeOnCameraMoveListener(onMove)
        map?.removeOnCameraIdleListener(onCameraIdle)
        // Clearing the published map stops the effects keyed on it from using a map whose
        // listeners are gone.
        mapState.value = null
    }
}

/** Chooses grid north when [toNorth] is set, otherwise true north, and moves the camera to that bearing. */
internal fun chooseNorth(
    readout: MapCameraReadout,
    density: Density,
    posted: MapCameraIntent,
    mapState: MutableState<MapLibreMap?>,
    viewSize: MutableState<IntSize>,
    instant: Boolean,
    toNorth: Boolean,
) {
    // Without a map, there is nothing to rotate, and the intent is left unchanged.
    val map = currentMap(mapState) ?: return
    // Grid north is only chosen while Fulton is in view.
    if (toNorth && !readout.fultonInView) return
    // The grid-north bearing is a fixed angle; true north is 0.
    val bearing = if (toNorth) 318.6221926483163 else 0.0
    val cameraPosition = map.cameraPosition
    // A camera without a target gives no centre to keep, so the call ends before touching the
    // intent.
    val target = cameraPosition.target ?: return
    var newLat = target.latitude
    var newLon = target.longitude
    // For grid north, if the middle 80% of the viewport would not show Fulton at the new bearing,
    // recenter on the nearest point of the run. 2^zoom * 512 is the world size in dp.
    val widthPx = viewSizeOf(viewSize).width
    val heightPx = viewSizeOf(viewSize).height
    if (toNorth && widthPx > 0 && heightPx > 0) {
        // At zoom 14, the world is 2^14 × 512 = 8,388,608 dp wide, so a 400 dp view covers about
        // 0.0000477 of it.
        val worldPx = 2.0.pow(cameraPosition.zoom) * 512.0
        // The view size is expressed as a fraction of the world so it can be compared in the same
        // units as the mercator coordinates of the centre.
        val wN = widthPx / density.density / worldPx
        val hN = heightPx / density.density / worldPx
        val cx = MapCamera.mercatorX(newLon)
        val cy = MapCamera.mercatorY(newLat)
        // The test box is the middle 80% of the view, centred on the current mercator position and
        // checked at the new bearing.
        val stillFits = MapNorth.showsFulton(RectMerc(cx - wN * 0.4, cy - hN * 0.4, wN * 0.8, hN * 0.8), bearing)
        if (!stillFits) {
            // When the run would not show, the camera moves to the nearest point on the run,
            // converted back to a coordinate.
            val (nx, ny) = MapNorth.nearestPointOnRun(cx, cy)
            val (rLat, rLon) = MapNorth.latLonOf(nx, ny)
            newLat = rLat; newLon = rLon
        }
    }
    // The choice is recorded on the intent before the 250 ms move, so the idle that follows sees
    // the chosen north.
    posted.choose(toNorth)
    applyCameraMove(instant, map, position(newLat, newLon, cameraPosition.zoom, bearing), 250)
}
/**
 * Projects a marker's anchor coordinate to screen pixels at the current camera; null when no map
 * is published.
 */
internal fun anchorPx(state: MutableState<MapLibreMap?>, ui: MarkerUi): Offset? {
    val map = currentMap(state) ?: return null
    val projection = map.projection ?: return null
    val pt =
        projection.toScreenLocation(LatLng(ui.anchorLat, ui.anchorLon)) ?: return null
    return Offset(pt.x, pt.y)
}

/** The ids of markers whose laid-out box overlaps the viewport; a negative frame tick yields none. */
private fun visibleMarkerIds(
    density: Density,
    list: List<MarkerUi>,
    frameTick: MutableIntState,
    viewSize: MutableState<IntSize>,
    mapState: MutableState<MapLibreMap?>,
): Set<Any?> =
    readFrameTick(frameTick).let { tick ->
        if (tick < 0) emptySet() else {
            // The tick is read first, so a derived state calling this re-evaluates on every
            // frame-tick bump.
            val viewportW = viewSizeOf(viewSize).width.toFloat()
            val viewportH = viewSizeOf(viewSize).height.toFloat()
            val density = density.density
            list.filter { ui ->
                val anchor = anchorPx(mapState, ui) ?: return@filter false
                // The box is centred on the anchor plus the marker's dp offset, scaled to pixels.
                val cx = anchor.x + (ui.offset.x * density.toDouble()).toFloat()
                val cy = anchor.y + (ui.offset.y * density.toDouble()).toFloat()
                val halfW = (ui.layoutW * density.toDouble() / 2.0).toFloat()
                val halfH = (ui.layoutH * density.toDouble() / 2.0).toFloat()
                // Example: anchor (100, 200) px, offset (0, −20) dp at density 2, gives cy = 160;
                // a 30 dp tall box has halfH = 30 px, so it counts as visible while 190 > 0 and
                // 130 < the viewport height.
                cx + halfW > 0f && cx - halfW < viewportW &&
                    cy + halfH > 0f && cy - halfH < viewportH
            }.map { it.id }.toSet()
        }
    }


/**
 * The inverse of the dp projection used for marker placement: dp are scaled to pixels, then
 * unprojected.
 */
private fun toLatLngPair(
    projection: Projection,
    density: Density,
    pt: ScreenPointDp,
): Pair<Double, Double> {
    val latLng =
        projection.fromScreenLocation(
            PointF((pt.x * density.density).toFloat(), (pt.y * density.density).toFloat())
        )
    return latLng.latitude to latLng.longitude
}

/**
 * Records the measured size and, on the first nonzero height, raises [riseState] once if the
 * map is under 200 dp tall.
 */
private fun onSizeChanged(
    density: Density,
    riseState: MapRiseState,
    viewSize: MutableState<IntSize>,
    sized: MutableState<Boolean>,
    size: IntSize,
) {
    // The size is recorded on every change, so the obstacle rectangles and scale readout follow a
    // resized map.
    setViewSize(viewSize, size)
    // Gated on a nonzero measured height so a pre-layout zero size doesn't raise; fires once.
    if (!booted(sized) && size.height > 0) {
        setBooted(sized, true)
        // At density 2.75, a 500 px tall map is about 181.8 dp, under 200, so the sheet is raised
        // once on the first measurement.
        if (size.height / density.density < 200f) {
            riseState.raise()
        }
    }
}

// The surface's chrome: MapSurfaceContent with the marker anchors, the compass and the marker
// bodies bound to this surface's map.
@Composable
private fun BoxWithConstraintsScope.MapSurfaceChromeLayer(
    view: MapView,
    spanish: Boolean,
    markers: List<MarkerUi>,
    partition: MapPartition?,
    state: MapScreenState,
    readout: MapCameraReadout,
    density: Density,
    intent: MapCameraIntent,
    reduceMotion: Boolean,
    listed: List<Pair<String, Event>>,
    approximateIDs: Set<String>,
    dayOf: Map<String, String>,
    allUpcoming: Boolean,
    now: Instant,
    savedIds: Set<String>,
    onOpenEvent: (String, String) -> Unit,
    link: EventMapLinkState,
    listedIds: Set<String>,
    nearMe: NearMeHandle?,
    canonical: List<Pair<String, Event>>,
    connected: MutableState<Boolean>,
    styleFailed: MutableState<Boolean>,
    bannerSize: MutableState<IntSize?>,
    visibleMarkers: State<List<MarkerUi>>,
    placementIndex: MutableIntState,
    mapRef: MutableState<MapLibreMap?>,
    legendSize: MutableState<IntSize>,
    mapSize: MutableState<IntSize>,
    searchSize: MutableState<IntSize>,
    sheetPx: MutableIntState,
    filterSize: MutableState<IntSize>,
    lastError: MutableState<String>,
) {
    // The ids are rebuilt only when the visible marker list changes, and MapSurfaceContent filters
    // markers against this set.
    val visibleIds = remember(visibleMarkers) { derivedStateOf { visibleMarkers.value.mapTo(HashSet()) { it.id } } }
    // The sheet's near-me group gets no rows of its own: the listed rows are already near me's
    // (EventMapPane), and the sheet lists them below it.
    MapSurfaceContent(
        view, spanish, markers, partition, state, readout, density, listed, approximateIDs, dayOf, allUpcoming, now,
        savedIds, onOpenEvent, link, listedIds, nearMe, emptyList(), connected, styleFailed, bannerSize, visibleIds,
        placementIndex, legendSize, searchSize, sheetPx, filterSize, lastError,
        onMarkerTap = MapSurfaceAnchorPx(mapRef),
        onNorthAction = MapSurfaceChooseNorth(readout, density, intent, mapRef, mapSize, reduceMotion),
        markerContent = { marker -> markerContent(spanish, link, state, listedIds, marker) },
    )
}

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
    onEventOpen: (String, String) -> Unit,
    linkState: EventMapLinkState,
    highlightedIds: Set<String>,
    nearMeHandle: NearMeHandle?,
    catalogEvents: List<Pair<String, Event>>,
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
    onMarkerTap: (MarkerUi) -> Offset?,
    onNorthAction: (Boolean) -> Unit,
    markerContent: @Composable (MarkerUi) -> Unit,
) {
    // The factory returns the remembered view rather than making one, and update resets its
    // description on each recomposition, so a language change reaches it.
    AndroidView(
        factory = { mapView },
        modifier = Modifier.fillMaxSize(),
        update = { it.contentDescription = MapText.mapDescription(localized) },
    )

    // Offline takes precedence in the text when both conditions hold; the notice's measured size
    // becomes the centred banner obstacle.
    if (!online.value || mapStyleFailed.value) {
        MapOfflineNotice(
            if (!online.value) MapText.offline(localized) else MapText.styleFailed(localized),
            Modifier
                .align(Alignment.TopCenter)
                .padding(start = 8.dp, top = 64.dp, end = 8.dp)
                .onSizeChanged { offlineNoticeSize.value = it },
        )
        // When the notice leaves composition, its size resets to null, which removes the banner
        // rectangle from marker placement.
        DisposableEffect(Unit) {
            onDispose { offlineNoticeSize.value = null }
        }
    }

    // The zoom lambda reads the frame tick lazily, so the marker layer can follow camera frames
    // without recomposing this content.
    MapMarkerLayer(
        markers.filter { it.id in visibleMarkerIds.value },
        { zoom.intValue },
        onMarkerTap,
        Modifier.fillMaxSize(),
        markerContent,
    )

    val showListDescription = MapText.showListDescription(
        localized,
        partition?.mappableCount,
        partition?.unmapped?.size ?: 0,
    )
    // 310 dp at most, leaving 162 dp for margins and the north control, and never under 48 dp: a
    // 360 dp map gives 198 dp, and a 180 dp map would give 18 dp, so it becomes 48 dp.
    val capsuleWidth = min(310.dp, maxWidth - 16.dp - 146.dp).coerceAtLeast(48.dp)
    // The capsule is enabled once a partition exists; a tap drops any selection and link and opens
    // the sheet in show-all mode.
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

    // The scale label is composed only once a reading exists, which needs a positioned, measured
    // camera.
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
    // The attribution's width budget leaves room for the scale label beside it, in dp.
    val scaleWidth = with(density) { scaleSize.value.width.toDp() }
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .then(
                if (sheetShown) Modifier.alpha(0f).clearAndSetSemantics {} else Modifier
            ),
    ) {
        MapAttribution(
            localized,
            (this@MapSurfaceContent.maxWidth - 8.dp - 8.dp - scaleWidth - 8.dp).coerceAtLeast(120.dp),
            Modifier
                .padding(8.dp)
                .onSizeChanged { attributionSize.value = it },
            !sheetShown,
        )
    }

    // An empty text means nothing to announce, so the announcer is left out of composition.
    if (liveRegion.value.isNotEmpty()) {
        MapAnnouncer(liveRegion.value, Modifier.align(Alignment.TopStart))
    }

    // The sheet opens for show-all or a selection, but only after a partition exists.
    if (partition != null && (screen.showAll || screen.selection != null)) {
        // Items are split by whether MapLocationID gives them a location; those without one are
        // still listed, just not mapped.
        val mappableEvents = sheetItems
            .filter { MapLocationID.from(it.second) != null }
            .map { it.second }
        val unmappableEvents = sheetItems
            .filter { MapLocationID.from(it.second) == null }
            .map { it.second }
        // A null cluster makes the sheet use its all-events title and omit any location context.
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
        // Resetting the height to 0 on dispose flips MapSurface's sheet-shown key, which clears
        // the camera's bottom padding and shows the attribution again.
        DisposableEffect(Unit) {
            onDispose { sheetHeight.intValue = 0 }
        }
    }
}

@Composable
private fun markerContent(
    soundDismissed: Boolean,
    mapLinkState: EventMapLinkState,
    mapScreenState: MapScreenState,
    ownerSignups: Set<String>,
    marker: MarkerUi,
) {
    // Highlights are looked up from the link state for every event in the marker's cluster.
    val highlights = mapLinkState.highlights(marker.cluster.events.map { it.id })
    // The handler is rebuilt only when these keys change; soundDismissed receives the Spanish flag
    // from the chrome layer.
    val onClick = remember(
        mapScreenState,
        marker,
        ownerSignups,
        soundDismissed,
    ) {
        {
            // The selection stores the groups' stable keys, and the linked selection is limited to
            // the listed ids.
            mapScreenState.selection = marker.cluster.groups.map { it.id.stableKey }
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


/**
 * Bottom sheet listing the events at a tapped pin (or everything when tapping
 * empty map), with a "near me" group.
 */
@Composable
private fun MapListSheet(
    cluster: MapCluster?,
    mapped: List<Event>,
    unmapped: List<Event>,
    approximateIDs: Set<String>,
    dayOf: Map<String, String>,
    allUpcoming: Boolean,
    spanish: Boolean,
    now: Instant,
    savedIds: Set<String>,
    onClose: () -> Unit,
    onOpenEvent: (String, String) -> Unit,
    attributionMaxWidth: Dp,
    modifier: Modifier,
    link: EventMapLinkState,
    state: MapScreenState,
    allowedIDs: Set<String>,
    ordered: List<Event>,
    nearMe: NearMeHandle?,
    canonical: List<Pair<String, Event>>,
) {
    val palette = FgTheme.palette
    val date = fresnoToday(now)
    val listState = rememberLazyListState()
    // The reveal request is read from the shared screen state; progress is reset for each new
    // request.
    val request = state.revealRequest
    val progress = remember(request) { EventMapScrollProgress() }

    // Keyed on the request, the ordered ids and the allowed set, so a request waiting for its row
    // retries when the list changes.
    LaunchedEffect(request, ordered.map(Event::id), allowedIDs) {
        val selection = request ?: return@LaunchedEffect
        // A request the link does not permit is dropped, but only when it is still the current
        // one.
        if (!state.link.permits(selection, allowedIDs)) {
            if (state.revealRequest == selection) state.revealRequest = null
            return@LaunchedEffect
        }
        val index = ordered.indexOfFirst { it.id == selection.targetID }
        // A target not yet in the list leaves the request pending instead of clearing it.
        if (index < 0) return@LaunchedEffect
        // The native scroll is issued only on the first attempt for a request; a target at ordered
        // index 4 scrolls to item 7.
        if (progress.commandCount == 0) {
            progress.recordNativeSeek(selection)
            // The header, notice and near-me rows sit above the first event row.
            listState.scrollToItem(index + 3)
        }
        // Suspends until a layout passes MapListScrollCheck for this request, then clears it if no
        // newer request replaced it.
        snapshotFlow { listState.layoutInfo }.first(MapListScrollCheck(state, selection, allowedIDs, progress)::invoke)
        if (state.revealRequest == selection) state.revealRequest = null
    }

    // Picks the title: all events without a cluster; the cluster's own title for one event; an
    // at-place title when several events share one place name, e.g. three at the same venue;
    // otherwise a nearby count, including the zero case.
    val titleText = if (cluster == null) MapText.sheetAll(spanish) else when {
        mapped.size == 1 -> cluster.title(spanish)
        else -> {
            val places = mapped.map {
                EventDisplayText.place(it.venue.text(spanish))
            }.distinct()
            places.singleOrNull()?.let { MapText.sheetAtPlace(spanish, mapped.size, it) } ?: MapText.sheetNearby(spanish, mapped.size)
        }
    }
    // The count includes unmapped events; the cluster's location context is appended after a
    // middle dot only when it is not blank.
    val summaryText = "${MapText.eventCount(spanish, mapped.size + unmapped.size)}" + if (cluster != null) {
        cluster.locationContext(spanish)?.takeUnless { it.isBlank() }?.let { " · $it" }.orEmpty()
    } else ""
    val shape = MapPaneShape

    Column(
        modifier = modifier
            .fillMaxWidth()
            .fgShadow(shape, FgShadows.mapPaneTop)
            .background(palette.panel, shape)
            .clip(shape),
    ) {
        // weight(1f, fill = false) lets the list shrink to its content while keeping the
        // attribution below in view.
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(bottom = 4.dp),
            modifier = Modifier.weight(1f, fill = false).fillMaxWidth().testTag("map-list-sheet"),
        ) {
            item {
                // Handle + header, same look as detail screens.
                Column(modifier = Modifier.fillMaxWidth()) {
                    Box(
                        modifier = Modifier
                            .padding(top = 8.dp, bottom = 6.dp)
                            .align(Alignment.CenterHorizontally)
                            .size(width = 40.dp, height = 5.dp)
                            .background(palette.mist, FgPillShape),
                    )
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    ) {
                        Text(
                            titleText,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = (-0.4).sp,
                            color = palette.ink,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            summaryText,
                            fontSize = 13.sp,
                            fontFamily = FgMono,
                            fontWeight = FontWeight.Medium,
                            color = palette.muted,
                        )
                    }
                }
            }

            // The notice item is always emitted, keeping it at index 1 between the header and the
            // near-me item.
            mapSelectionNotice(link, allowedIDs, state, spanish, palette)

            // Near-me group first.
            item(key = "near-me") {
                // This item is emitted even when the near-me group is empty, so the first event
                // row stays at index 3.
                Column {
                    if (canonical.isNotEmpty()) {
                        ListSectionHeader(NearMeText.buttonOff(spanish), palette)
                        // Each near-me card receives the pair's first element as its day, and
                        // opening it links that single event before opening it.
                        canonical.forEach { (stat, event) ->
                            MapSheetCard(
                                event = event,
                                day = stat,
                                approximate = event.id in approximateIDs,
                                allUpcoming = allUpcoming,
                                spanish = spanish,
                                now = now,
                                today = date,
                                saved = event.id in savedIds,
                                onOpenEvent = { _, _ ->
                                    state.selectLinked(listOf(event.id), allowedIDs, false, spanish)
                                    onOpenEvent(event.id, dayOf[event.id].orEmpty())
                                },
                            )
                        }
                    }
                }
            }

            // Keys are event ids under the "linked|" prefix that MapListScrollCheck looks for, so
            // ordered must not hold duplicate ids; LazyColumn rejects repeated keys.
            items(
                ordered,
                key = { "linked|${it.id}" },
                contentType = { "map-list-card" },
            ) { event ->
                // A missing day entry opens the event with an empty string.
                MapSheetCard(
                    event = event,
                    day = dayOf[event.id],
                    approximate = event.id in approximateIDs,
                    allUpcoming = allUpcoming,
                    spanish = spanish,
                    now = now,
                    today = date,
                    saved = event.id in savedIds,
                    onOpenEvent = { _, _ ->
                        state.selectLinked(listOf(event.id), allowedIDs, false, spanish)
                        onOpenEvent(event.id, dayOf[event.id].orEmpty())
                    },
                )
            }
        }
        // The attribution sits below the list, outside the lazy column, so scrolling never hides
        // it.
        MapAttribution(
            spanish,
            attributionMaxWidth,
            Modifier
                .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
        )
    }

}

// Builds the lazy content of the map list sheet: a head item, a selection notice item,
// the linked event rows and the near-me section.
internal fun LazyListScope.mapListSheetContent(
    linked: List<Event>,
    nearMeHandle: NearMeHandle?,
    dark: Boolean,
    listedCoordinates: List<Pair<String, Event?>>,
    sheetOpen: Boolean,
    cluster: MapCluster?,
    palette: FgPalette,
    onCloseCluster: () -> Unit,
    locationType: String,
    locationToken: String,
    linkState: EventMapLinkState,
    linkedResolvable: Set<String>,
    screen: MapScreenState,
    plans: Map<String, String?>,
    servedRegistry: Set<String>,
    fetchedAt: Instant,
    now: LocalDate,
    knownCategories: Set<String>,
    onOpen: (String, String) -> Unit,
) {
    // The head item uses a fixed key; locationType and locationToken fill the header's title and
    // subtitle.
    item(key = "head") {
        mapListSheetItem(cluster, dark, palette, onCloseCluster, locationType, locationToken)
    }

    mapSelectionNotice(linkState, linkedResolvable, screen, dark, palette)

    // Linked rows use the same "linked|" id keys as MapListSheet, so duplicate ids in linked would
    // be rejected by the list.
    items(
        linked,
        key = { "linked|${it.id}" },
    ) { event ->
        mapListLinkedItem(
            linkedRef = event,
            linkState = linkState,
            palette = palette,
            allPlans = plans,
            linkedResolvable = servedRegistry,
            sheetOpen = sheetOpen,
            dark = dark,
            resolvedAt = fetchedAt,
            now = now,
            knownCategories = knownCategories,
            state = screen,
            selectedIDs = linkedResolvable,
            onOpen = onOpen,
        )
    }

    // Near-me notices and rows follow the linked rows; the empty message depends on whether the
    // sheet is open.
    nearMeHandle?.let { handle ->
        nearMeNotices(handle, dark)
        val rows = handle.rows(listedCoordinates) { it.second }
        nearMeListEnd(
            handle,
            rows,
            dark,
            if (sheetOpen) NearMeText.emptyUpcoming(dark) else NearMeText.emptyDay(dark),
        )
    }
}

// The selection notice item of the map list sheet.
internal fun LazyListScope.mapSelectionNotice(
    linkState: EventMapLinkState,
    linkedResolvable: Set<String>,
    screen: MapScreenState,
    spanish: Boolean,
    palette: FgPalette,
) {
    // The item exists even with no notice, so it always occupies one index in the list.
    item(key = "selection-notice", contentType = "notice") {
        val notice = when {
            // A filter mismatch is shown only while something is selected and the reveal reports
            // the mismatch.
            linkState.selectedIDs.isNotEmpty() && linkState.reveal(linkedResolvable).filterMismatch ->
                EventMapLinkRows.mismatch(spanish)
            // A stored mismatch text in either language is ignored, so only the live check above
            // can show a mismatch.
            screen.selectionNotice != null
                && screen.selectionNotice != EventMapLinkRows.mismatch(false)
                && screen.selectionNotice != EventMapLinkRows.mismatch(true) -> screen.selectionNotice
            else -> null
        }
        // The notice is both announced and shown, in the accent colour.
        if (notice != null) {
            MapAnnouncer(notice)
            Text(notice, Modifier.padding(horizontal = 20.dp), color = palette.accent, style = FgType.body13)
        }
    }
}

// One linked row of the map list sheet, drawn by MapListSheetItems.
@Composable
private fun LazyItemScope.mapListLinkedItem(
    linkedRef: Event,
    linkState: EventMapLinkState,
    palette: FgPalette,
    allPlans: Map<String, String?>,
    linkedResolvable: Set<String>,
    sheetOpen: Boolean,
    dark: Boolean,
    resolvedAt: Instant,
    now: LocalDate,
    knownCategories: Set<String>,
    state: MapScreenState,
    selectedIDs: Set<String>,
    onOpen: (String, String) -> Unit,
) = MapListSheetItems(
    listOf(linkedRef), linkState, palette, allPlans, linkedResolvable, sheetOpen, dark, resolvedAt, now, knownCategories,
    state, selectedIDs,
) { id, day -> onOpen(id, day.orEmpty()) }(this, 0)

// Header content of the map list sheet, with its title, subtitle, done button
// and optional approximate-location note.
@Composable
private fun mapListSheetItem(
    cluster: MapCluster?,
    localized: Boolean,
    palette: FgPalette,
    onDone: () -> Unit,
    title: String,
    subtitle: String,
) {
    // The header row carries the title and subtitle on the left and the done capsule on the right.
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 12.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Marked as a heading so screen readers can jump to the sheet title.
                Text(
                    text = title,
                    style = FgType.label13Bold,
                    color = palette.accent,
                    modifier = Modifier.semantics { heading() },
                )
                Text(subtitle, style = FgType.body13, color = palette.muted)
            }
            // The done capsule is at least 36 dp tall and dims on press.
            Box(
                Modifier
                    .heightIn(min = 36.dp)
                    .fgGlassShadow(MapCapsule)
                    .background(palette.glassCapsule, MapCapsule)
                    .fgGlassRim(MapCapsule, FgGlassRim.Capsule)
                    .fgPressable(onClick = onDone, press = FgPress.Dim)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = MapText.done(localized),
                    style = FgType.label17Bold,
                    color = palette.ink,
                    maxLines = 1,
                )
            }
        }
        // The approximate note appears only for a cluster flagged as having an approximate
        // location.
        if (cluster != null && cluster.hasApproximateLocation) {
            Text(
                text = ApproximationText.pin(localized),
                style = FgType.body13,
                color = palette.accent,
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 4.dp),
            )
        }
    }
}

/**
 * The event card shown in the map's bottom sheet, with an extra note when the
 * pin's position is only approximate.
 */
@Composable
internal fun MapSheetCard(
    event: Event,
    day: String?,
    approximate: Boolean,
    allUpcoming: Boolean,
    spanish: Boolean,
    now: Instant,
    today: LocalDate,
    saved: Boolean,
    onOpenEvent: (String, String?) -> Unit,
    mapNumber: Int? = null,
    mapSelected: Boolean = false
) {
    // Only set for the upcoming range: a recurrence label wins; otherwise the day label and time
    // are joined with a bullet, or, without a day, only the time is used. For a single day it is
    // null and the card's own time shows.
    val timeLabelOverride =
        if (allUpcoming) event.recurrence?.label?.text(spanish)
            ?: (if (day != null) "${dayLabel(day, spanish, today)} • ${event.timeText(day, spanish, now)}" else event.timeText(day, spanish, now))
        else null
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 8.dp, end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val mapAccessLabel = if (spanish) "Seleccionar en el mapa" else "Select on map"
        // The card's open action and the added accessibility click both call onOpenEvent with the
        // same id and day.
        EventCard(
            event = event,
            day = day,
            look = CardLook(time = timeLabelOverride, mapNumber = mapNumber, mapSelected = mapSelected),
            spanish = spanish,
            now = now,
            saved = saved,
            null,
            onOpen = { onOpenEvent(event.id, day) },
            modifier = Modifier.semantics {
                // Adds a labelled accessibility action; returning true reports it handled.
                onClick(label = mapAccessLabel) {
                    onOpenEvent(event.id, day)
                    true
                }
            },
        )
        // The approximate note follows the card with a 4 dp gap.
        if (approximate) {
            Text(
                ApproximationText.pin(spanish),
                modifier = Modifier.padding(top = 4.dp),
                color = FgTheme.palette.accent,
                style = FgType.body13,
            )
        }
    }
}

@Composable
private fun rememberMapViewWithLifecycle(covered: Boolean, landColor: Int): MapView {
    val context = LocalContext.current
    val mapView = remember {
        // MapLibre must be initialised with the application context before a MapView is
        // constructed.
        MapLibre.getInstance(context.applicationContext)
        // The creation options hide attribution, logo and compass and disable tilt, matching the
        // settings applied again in getMapAsync.
        MapView(
            context,
            MapLibreMapOptions.createFromAttributes(context)
                .attributionEnabled(false)
                .logoEnabled(false)
                .compassEnabled(false)
                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(false)
                .foregroundLoadColor(landColor),
        ).apply {
            // Marked important for accessibility so its content description is exposed.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        }
    }

    // Lifecycle handling
    val lifecycleObserver = remember(mapView) {
        // One observer per view; it combines the host lifecycle state with covered before syncing
        // the view.
        MapViewLifecycle(mapView)
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, lifecycleObserver) {
        rememberMapViewLifecycleEffect(lifecycle, context, lifecycleObserver, mapView, this)
    }

    // covered is pushed after each composition, then sync applies it together with the host state.
    SideEffect {
        lifecycleObserver.covered = covered
        lifecycleObserver.sync()
    }

    return mapView
}

// Ties the map view to the host lifecycle and forwards low-memory callbacks to it.
private fun rememberMapViewLifecycleEffect(
    lifecycle: Lifecycle,
    context: Context,
    mapLifecycle: MapViewLifecycle,
    view: MapView,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Each lifecycle event's target state becomes the host state, then sync applies it to the map
    // view.
    val observer = LifecycleEventObserver { _, event ->
        mapLifecycle.host = event.targetState
        mapLifecycle.sync()
    }
    val memory = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        // Low-memory callbacks from the application are forwarded to the map view.
        override fun onLowMemory() {
            view.onLowMemory()
        }
    }
    lifecycle.addObserver(observer)
    // Registered on the application context, and removed from the same context on dispose.
    context.applicationContext.registerComponentCallbacks(memory)
    return scope.onDispose {
        context.applicationContext.unregisterComponentCallbacks(memory)
        lifecycle.removeObserver(observer)
        // Marking the host destroyed on dispose lets sync shut the view down when the surface
        // leaves composition.
        mapLifecycle.host = Lifecycle.State.DESTROYED
        mapLifecycle.sync()
    }
}

// Restart entry points used when the map composables recompose.
@Composable
private fun EventMapPaneRecompose(
    screenState: MapScreenState,
    feed: ManagedFeed,
    primaryText: String,
    primaryFlag: Boolean,
    secondaryText: String,
    secondaryFlag: Boolean,
    now: Instant,
    riseState: MapRiseState,
    ids: Set<String>,
    extraFlag: Boolean,
    onAction: (String, String) -> Unit,
    modifier: Modifier,
    nearMe: NearMeHandle,
    visibility: EventVisibility,
) {
    // Arguments are positional: primaryText fills dayKey, primaryFlag allUpcoming, secondaryText
    // category, secondaryFlag spanish, ids savedIds and extraFlag covered.
    EventMapPane(
        screenState, feed, primaryText, primaryFlag, secondaryText, secondaryFlag, now, riseState, ids,
        extraFlag, onAction, modifier, nearMe, visibility
    )
}

@Composable
private fun MapListSheetRecompose(
    cluster: MapCluster,
    events: List<Event>,
    otherEvents: List<Event>,
    ids: Set<String>,
    lanes: Map<String, String>,
    primaryFlag: Boolean,
    secondaryFlag: Boolean,
    now: Instant,
    extraIds: Set<String>,
    onDismiss: () -> Unit,
    onAction: (String, String) -> Unit,
    sheetHeight: Dp,
    modifier: Modifier,
    linkState: EventMapLinkState,
    screenState: MapScreenState,
    selectedIds: Set<String>,
    moreEvents: List<Event>,
    nearMe: NearMeHandle,
    rects: List<Pair<String, Event>>,
) {
    // Arguments are positional: sheetHeight fills attributionMaxWidth, lanes fills dayOf, and
    // rects fills canonical.
    MapListSheet(
        cluster, events, otherEvents, ids, lanes, primaryFlag, secondaryFlag, now, extraIds, onDismiss, onAction,
        sheetHeight, modifier, linkState, screenState, selectedIds, moreEvents, nearMe, rects
    )
}

@Composable
private fun MapRiseHandleRecompose(riseState: MapRiseState, enabled: Boolean) {
    // The flag fills MapRiseHandle's spanish parameter.
    MapRiseHandle(riseState, enabled)
}

@Composable
private fun MapSheetCardRecompose(
    event: Event,
    label: String,
    primaryFlag: Boolean,
    secondaryFlag: Boolean,
    tertiaryFlag: Boolean,
    now: Instant,
    date: LocalDate,
    extraFlag: Boolean,
    onAction: (String, String?) -> Unit,
    count: Int?,
    lastFlag: Boolean,
) {
    // Arguments are positional: label fills day, the three flags fill approximate, allUpcoming and
    // spanish, extraFlag fills saved, count fills mapNumber and lastFlag fills mapSelected.
    MapSheetCard(
        event, label, primaryFlag, secondaryFlag, tertiaryFlag, now, date, extraFlag, onAction, count, lastFlag
    )
}

@Composable
private fun MapSurfaceRecompose(
    screenState: MapScreenState,
    partition: MapPartition,
    fitKey: MapFitKey,
    previousFitKey: MapFitKey,
    ids: Set<String>,
    lanes: Map<String, String>,
    primaryFlag: Boolean,
    secondaryFlag: Boolean,
    now: Instant,
    riseState: MapRiseState,
    extraIds: Set<String>,
    extraFlag: Boolean,
    onAction: (String, String) -> Unit,
    modifier: Modifier,
    events: List<Pair<String, Event>>,
    otherEvents: List<Pair<String, Event>>,
    linkState: EventMapLinkState,
    nearMe: NearMeHandle,
) {
    // fitKey fills dataKey and previousFitKey fills fitKey, so the camera-fit effect compares the
    // second against the fitted key.
    MapSurface(
        screenState, partition, fitKey, previousFitKey, ids, lanes, primaryFlag, secondaryFlag, now, riseState,
        extraIds, extraFlag, onAction, modifier, events, otherEvents, linkState, nearMe
    )
}

/**
 * The readers below return their state's current value.
 */
private fun readPaneRows(state: State<MapRowsSnapshot>): MapRowsSnapshot = state.value

private fun readPaneFilters(state: State<Set<String>>): Set<String> = state.value

private fun readSurfaceRects(state: State<List<RectDp>>): List<RectDp> = state.value

private fun readSurfaceRects2(state: State<List<RectDp>>): List<RectDp> = state.value

private fun readSurfaceRect(state: State<RectDp>): RectDp = state.value

private fun readSurfaceSet(state: State<Set<String>>): Set<String> = state.value

private fun readSurfaceFlag(state: State<Boolean>): Boolean = state.value

private fun setSurfaceSize(state: MutableState<IntSize>, size: IntSize) { state.value = size; }

private fun setSurfaceString(state: MutableState<String>, value: String) { state.value = value; }

/**
 * Used by getMapAsync to publish the loaded map.
 */
private fun setSurfaceMap(state: MutableState<MapLibreMap?>, map: MapLibreMap) { state.value = map; }

private fun setRiseValue(state: MutableFloatState, value: Float) { state.floatValue = value; }

private fun setFitKey(state: MutableState<MapFitKey>, key: MapFitKey) { state.value = key; }

/**
 * Writes the frame tick from the move and idle listeners.
 */
private fun setIntState10(state: MutableIntState, value: Int) { state.intValue = value; }

/**
 * Writes the idle tick from the camera-idle listener.
 */
private fun setIntState34(state: MutableIntState, value: Int) { state.intValue = value; }

private fun setIntState7(state: MutableIntState, value: Int) { state.intValue = value; }
