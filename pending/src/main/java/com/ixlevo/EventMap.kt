package com.ixlevo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val OPEN_FREE_MAP_STYLE = "https://tiles.openfreemap.org/styles/liberty"

// Only the top corners are rounded; the pane runs down to the bottom edge.
private val MapPaneShape = FgContinuousShape(18.dp, corners = setOf(FgCorner.TopStart, FgCorner.TopEnd))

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
    val today = fresnoToday(now)
    val todayKey = today.toString()
    // Back first clears a selection or show-all; only then does it close the
    // pane and lower the rising sheet.
    BackHandler(state.open) {
        if (state.selection == null && !state.showAll) {
            state.close()
            rise.lower(true)
        } else {
            state.clearLinked()
            state.selection = null
            state.showAll = false
        }
    }
    // The approximate-location ids are computed off the main thread.
    val approx by produceState(emptySet<String>(), feed) {
        // Starts empty, so no row is treated as approximate until the set is ready; it is
        // recomputed only when the feed changes.
        value = withContext(Dispatchers.Default) { approximateIdsFor(feed) }
    }
    val fitKey = MapFitKey(dayKey, allUpcoming, category)
    // Rows are stamped with the scope they were built for; the minute and the
    // visibility revision are part of that scope, so either change rebuilds.
    val scopeKey = MapRowsScope(dayKey, allUpcoming, category, today,
        now.epochSecond / 60, visibility?.revision ?: 0)
    // The producer restarts when the feed identity or the scope changes, and the snapshot records
    // both so a result built for older inputs is not shown.
    val latestRows by produceState<MapRowsSnapshot?>(null, FeedIdentity(feed), scopeKey) {
        value = MapRowsSnapshot(feed, scopeKey, withContext(Dispatchers.Default) {
            buildRows(feed, dayKey, allUpcoming, category, today, now, visibility)
        })
    }
    // Null until this input's rows are built — never a previous feed's rows.
    val rows = latestRows?.currentRows(feed, scopeKey)
    // Stays null while rows are pending and is recomputed when either the rows or the approximate
    // set changes.
    val partition = remember(rows, approx) {
        rows?.let { list -> MapGrouping.partition(list.map { it.second }, approx) }
    }
    // The map's own id map off the same visible rows — {eventId → href}.
    val rowHrefs = remember(rows) { rows?.associate { it.second.id to it.first } ?: emptyMap() }
    val canonicalRows = remember(rows) { EventMapLinkRows.canonical(rows ?: emptyList()) }
    val nearProjection = when {
        nearMe == null -> null
        else -> nearMe.rows(canonicalRows) { it.second }
    }
    // Without a near-me owner, the link uses the canonical rows unchanged.
    val rowsForLink = nearProjection?.rows ?: canonicalRows
    val scope = EventMapLinkRows.scope(dayKey, allUpcoming, category)
    // While rows are pending the stored link is used as is; otherwise it is
    // made active for the open state and synchronized with the visible ids.
    val safeLinkState = if (rows == null) {
        state.link
    } else {
        state.link.active(state.open).synchronize(canonicalRows.map { it.second.id }, scope)
    }
    // Runs after every successful composition, so the map effect sees the same rows and link state
    // that were composed.
    SideEffect { syncMapEffect(state, fitKey, rows, safeLinkState, rowsForLink, dayKey, allUpcoming, spanish) }
    val palette = FgTheme.palette
    Box(modifier.fillMaxSize()) {
        // Shadow and panel background share the pane shape so the shadow tracks it.
        Box(Modifier
            .fillMaxSize()
            .padding(top = 12.dp)
            .fgShadow(MapPaneShape, FgShadows.mapPaneTop)
            .background(palette.panel, MapPaneShape))
        Column(Modifier.fillMaxSize()) {
            MapRiseHandle(rise, spanish)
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
