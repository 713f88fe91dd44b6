package com.ixlevo

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.time.Instant
import java.time.LocalDate
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

// Ties the map view to the host lifecycle and forwards low-memory callbacks to it.
private fun rememberMapViewLifecycleEffect(
    lifecycle: Lifecycle,
    context: Context,
    mapLifecycle: MapViewLifecycle,
    view: MapView,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Each lifecycle event moves the map's host state to the event's target state, then syncs.
    // Adding the observer replays the events up to the current state, so the map catches up at
    // once.
    val observer = LifecycleEventObserver { _, event ->
        mapLifecycle.setHost(event.targetState)
        mapLifecycle.sync()
    }
    val memory = object : ComponentCallbacks {
        // Only low-memory signals are forwarded; configuration changes are ignored here.
        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        override fun onLowMemory() {
            view.onLowMemory()
        }
    }
    lifecycle.addObserver(observer)
    // This is registered on the application context, which outlives the view. It must be
    // unregistered on dispose, or the captured view stays reachable.
    context.applicationContext.registerComponentCallbacks(memory)
    // Both registrations are undone before the map is forced to DESTROYED. After that, no later
    // host event can raise its state again.
    return scope.onDispose {
        context.applicationContext.unregisterComponentCallbacks(memory)
        lifecycle.removeObserver(observer)
        // The map view is torn down when this effect leaves composition, even if the host
        // lifecycle is still alive.
        mapLifecycle.setHost(Lifecycle.State.DESTROYED)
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
    onAction: (Event, Boolean) -> Unit,
    modifier: Modifier,
    nearMe: NearMeHandle,
    visibility: EventVisibility,
) {
    // Arguments pass through by position. Several are Booleans or Set<String>, so swapping two of
    // them still compiles; keep the order aligned with EventMapPane's parameters.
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
    lanes: Map<String, Int>,
    primaryFlag: Boolean,
    secondaryFlag: Boolean,
    now: Instant,
    extraIds: Set<String>,
    onDismiss: () -> Unit,
    onAction: (Event, Boolean) -> Unit,
    sheetHeight: Dp,
    modifier: Modifier,
    linkState: EventMapLinkState,
    screenState: MapScreenState,
    selectedIds: Set<String>,
    moreEvents: List<Event>,
    nearMe: NearMeHandle,
    rects: List<RectDp>,
) {
    MapListSheet(
        cluster, events, otherEvents, ids, lanes, primaryFlag, secondaryFlag, now, extraIds, onDismiss, onAction,
        sheetHeight, modifier, linkState, screenState, selectedIds, moreEvents, nearMe, rects
    )
}

@Composable
private fun MapRiseHandleRecompose(riseState: MapRiseState, enabled: Boolean) {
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
    onAction: (Event, Boolean) -> Unit,
    count: Int?,
    lastFlag: Boolean,
) {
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
    lanes: Map<String, Int>,
    primaryFlag: Boolean,
    secondaryFlag: Boolean,
    now: Instant,
    riseState: MapRiseState,
    extraIds: Set<String>,
    extraFlag: Boolean,
    onAction: (Event, Boolean) -> Unit,
    modifier: Modifier,
    events: List<Event>,
    otherEvents: List<Event>,
    linkState: EventMapLinkState,
    nearMe: NearMeHandle,
) {
    MapSurface(
        screenState, partition, fitKey, previousFitKey, ids, lanes, primaryFlag, secondaryFlag, now, riseState,
        extraIds, extraFlag, onAction, modifier, events, otherEvents, linkState, nearMe
    )
}

/**
 * Reading .value inside composition records a read, so the caller is invalidated when this state
 * changes.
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

private fun setSurfaceMap(state: MutableState<MapLibreMap>, map: MapLibreMap) { state.value = map; }

/**
 * floatValue reads and writes a primitive, avoiding boxing through the generic value property.
 */
private fun setRiseValue(state: MutableFloatState, value: Float) { state.floatValue = value; }

private fun setFitKey(state: MutableState<MapFitKey>, key: MapFitKey) { state.value = key; }

/**
 * intValue sets the primitive slot without boxing.
 */
private fun setIntState10(state: MutableIntState, value: Int) { state.intValue = value; }

private fun setIntState34(state: MutableIntState, value: Int) { state.intValue = value; }

private fun setIntState7(state: MutableIntState, value: Int) { state.intValue = value; }
