package com.ixlevo

import android.graphics.PointF
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.math.pow
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Projection
import org.maplibre.android.maps.Style

private fun currentMap(state: MutableState<MapLibreMap?>): MapLibreMap? = state.value

/** Reads the frame tick, bumped on every camera move and camera idle. */
private fun readFrameTick(state: MutableIntState): Int = state.intValue

/** Reads the idle tick, bumped once on each camera-idle event. */
fun readIdleTick(state: MutableIntState): Int = state.intValue

// Accessors for the surface's state holders.
private fun viewSizeOf(state: MutableState<IntSize>): IntSize = state.value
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

private fun applyCameraMove(
    instant: Boolean,
    map: MapLibreMap,
    position: CameraPosition,
    durationMs: Int,
) {
    // An instant move ignores durationMs.
    if (instant) map.moveCamera(CameraUpdateFactory.newCameraPosition(position))
    else map.animateCamera(CameraUpdateFactory.newCameraPosition(position), durationMs)
}

private fun updateScale(
    metric: Boolean,
    readout: MapCameraReadout,
    ready: MutableState<Boolean>,
    viewSize: MutableState<IntSize>,
    map: MapLibreMap,
) {
    // Before the map is ready or the view has a width, no scale is computed, and the previous
    // reading stays in place.
    if (!isReady(ready) || viewSizeOf(viewSize).width < 1) return
    val mid = viewSizeOf(viewSize).height / 2f
    val meters =
        map.projection
            .fromScreenLocation(PointF(0f, mid))
            .distanceTo(map.projection.fromScreenLocation(PointF(viewSizeOf(viewSize).width.toFloat(), mid)))
    val readingText = MapText.scaleReading(metric, meters)
    // The readout is assigned only when the text changes, so an unchanged reading writes nothing.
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
    val posted = intent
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
            // Only gesture-started moves set personMoved. Camera moves made through the API or by
            // animation leave it unchanged.
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                posted.personMoved = true
            }
        }
    // While the camera moves, update the bearing and the scale readout and bump the frame tick.
    val onMove =
        MapLibreMap.OnCameraMoveListener {
            // map stays null until getMapAsync delivers. It is assigned there before the camera
            // listeners are added, so this guard passes for every camera event.
            val active = map ?: return@OnCameraMoveListener
            readout.bearing = active.cameraPosition.bearing
            updateScale(metric, readout, ready, viewSize, active)
            setFrameTick(frameTick, readFrameTick(frameTick) + 1)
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
            setFrameTick(frameTick, readFrameTick(frameTick) + 1)
            // Record where the camera settled, once the map is ready.
            if (isReady(ready)) {
                // A settled camera without a target still marks the readout as settled.
                settled.target?.let {
                    screen.camera = CameraTarget(it.latitude, it.longitude, settled.zoom)
                }
                readout.settled = true
            }
            readout.fultonInView = fultonInView(active, viewSizeOf(viewSize))
            // posted.idle receives the settled bearing before any switch back to true north. That
            // switch's own move ends in another idle event.
            posted.idle(settled.bearing)
            // Grid north is only kept while Fulton is in view. Leaving that view posts true north
            // and rotates back to bearing 0 at the same centre and zoom.
            if (isReady(ready) && readout.gridNorth && !readout.fultonInView) {
                posted.choose(false)
                settled.target?.let { center ->
                    applyCameraMove(
                        instant,
                        active,
                        position(center.latitude, center.longitude, settled.zoom, 0.0),
                        350,
                    )
                }
                setNoteText(noteText, MapText.trueNorthAnnouncement(metric))
            }
            // Bump the idle generation and the idle tick.
            val g = MapIdle.idleGeneration + 1
            MapIdle.idleGeneration = g
            setIdleTick(idleTick, readIdleTick(idleTick) + 1)
        }
    view.addOnDidFailLoadingMapListener(onFailLoading)
    view.addOnDidFinishLoadingStyleListener(onStyleLoaded)
    view.addOnWillStartRenderingMapListener(onWillRender)
    view.addOnDidFinishRenderingMapListener(onRendered)
    view.addOnDidBecomeIdleListener(onBecameIdle)
    view.addOnDidFinishRenderingFrameListener(onFrameRendered)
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
        m.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { style ->
            // Apply the app's layer styling once the style has loaded.
            MapStyle.apply(style, dark)
        }
        // Publish the loaded map to the compose state.
        setCurrentMap(mapState, m)
    }
    // The exact listener instances added above are removed. map may still be null if getMapAsync
    // never delivered, so the camera listeners are removed only when a map exists.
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
        // Clears the published map, so currentMap and anchorPx return null after disposal.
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
    val map = currentMap(mapState) ?: return
    // Grid north is only chosen while Fulton is in view.
    if (toNorth && !readout.fultonInView) return
    // The bearing stays fixed in degrees for grid north, and 0.0 is true north. The camera always
    // ends at exactly one of these two bearings.
    val bearing = if (toNorth) 318.6221926483163 else 0.0
    val cameraPosition = map.cameraPosition
    // With no camera target, nothing is posted and the camera does not move.
    val target = cameraPosition.target ?: return
    var newLat = target.latitude
    var newLon = target.longitude
    // For grid north, if the middle 80% of the viewport would not show Fulton at the new bearing,
    // recenter on the nearest point of the run. 2^zoom * 512 is the world size in dp.
    val widthPx = viewSizeOf(viewSize).width
    val heightPx = viewSizeOf(viewSize).height
    if (toNorth && widthPx > 0 && heightPx > 0) {
        // World size in dp at this zoom. wN and hN are the viewport's share of the unit Mercator
        // square. For example, at zoom 10 the world is 524288 dp, and 1080 px at density 2.75 is
        // about 393 dp, so wN is about 0.00075.
        val worldPx = 2.0.pow(cameraPosition.zoom) * 512.0
        val wN = widthPx / density.density / worldPx
        val hN = heightPx / density.density / worldPx
        val cx = MapCamera.mercatorX(newLon)
        val cy = MapCamera.mercatorY(newLat)
        // The rectangle is centred on the current camera target and spans 80% of each side, from
        // cx - 0.4·wN to cx + 0.4·wN.
        val stillFits = MapNorth.showsFulton(RectMerc(cx - wN * 0.4, cy - hN * 0.4, wN * 0.8, hN * 0.8), bearing)
        if (!stillFits) {
            val (nx, ny) = MapNorth.nearestPointOnRun(cx, cy)
            val (rLat, rLon) = MapNorth.latLonOf(nx, ny)
            newLat = rLat; newLon = rLon
        }
    }
    posted.choose(toNorth)
    applyCameraMove(instant, map, position(newLat, newLon, cameraPosition.zoom, bearing), 250)
}
internal fun anchorPx(state: MutableState<MapLibreMap?>, ui: MarkerUi): Offset? {
    val map = currentMap(state) ?: return null
    // Returns null while no map is published, and then the marker is treated as off-screen.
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
                // The inequalities are strict, so a box whose edge only touches the viewport edge
                // counts as not visible.
                cx + halfW > 0f && cx - halfW < viewportW &&
                    cy + halfH > 0f && cy - halfH < viewportH
            }.map { it.id }.toSet()
        }
    }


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
    setViewSize(viewSize, size)
    // Gated on a nonzero measured height so a pre-layout zero size doesn't raise; fires once.
    if (!booted(sized) && size.height > 0) {
        setBooted(sized, true)
        // The height is tested in dp. For example, 500 px at density 2.75 is about 182 dp, which
        // is under 200, so it raises.
        if (size.height / density.density < 200f) {
            riseState.raise()
        }
    }
}
