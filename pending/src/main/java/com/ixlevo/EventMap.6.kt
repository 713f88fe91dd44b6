package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first
import java.time.Instant

private val MapPaneShape = FgContinuousShape(18.dp, corners = setOf(FgCorner.TopStart, FgCorner.TopEnd))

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
    val request = state.revealRequest
    // Keyed on the request, so each new reveal request starts with a fresh command count.
    val progress = remember(request) { EventMapScrollProgress() }

    // Restarts when the request, the event order or the allowed set changes, so a target missing
    // from the list can be found again once it appears.
    LaunchedEffect(request, ordered.map(Event::id), allowedIDs) {
        val selection = request ?: return@LaunchedEffect
        if (!state.link.permits(selection, allowedIDs)) {
            // Clears the request only if it is still the one being handled, so a newer request set
            // meanwhile is kept.
            if (state.revealRequest == selection) state.revealRequest = null
            return@LaunchedEffect
        }
        val index = ordered.indexOfFirst { it.id == selection.targetID }
        // A target not in the list leaves the request pending rather than clearing it.
        if (index < 0) return@LaunchedEffect
        // Seeks only on the first run for this request; restarts after reordering reuse the same
        // progress and only wait for the check.
        if (progress.commandCount == 0) {
            progress.recordNativeSeek(selection)
            // The header and near-me rows sit above the first event row.
            listState.scrollToItem(index + 2)
        }
        // Suspends until a layout pass satisfies the scroll check; the request is cleared only
        // after that.
        snapshotFlow { listState.layoutInfo }.first(fgScrollCheck(state, selection, allowedIDs, progress))
        if (state.revealRequest == selection) state.revealRequest = null
    }

    // With no cluster the title covers all events. A single event uses the cluster title. Several
    // events sharing one place label get an at-place title with the count; otherwise they get a
    // nearby title. An empty mapped list gives no single place, so it falls to the nearby title
    // with a count of 0.
    val titleText = if (cluster == null) MapText.sheetAll(spanish) else when {
        mapped.size == 1 -> cluster.title(spanish)
        else -> {
            val places = mapped.map {
                EventDisplayText.place(it.venue.text(spanish))
            }.distinct()
            places.singleOrNull()?.let { MapText.sheetAtPlace(spanish, mapped.size, it) } ?: MapText.sheetNearby(spanish, mapped.size)
        }
    }
    // The count includes unmapped events. The location context is appended after " · " only when
    // it is non-blank.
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
        // weight with fill = false lets the list shrink to its content while still leaving room
        // for the attribution below.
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

            // Near-me group first.
            item(key = "near-me") {
                // This item is emitted even when the near-me group is empty, so the first event
                // row stays at index 2.
                Column {
                    if (canonical.isNotEmpty()) {
                        ListSectionHeader(NearMeText.sheetSection(spanish), palette)
                        canonical.forEach { (stat, event) ->
                            EventListCard(
                                event = event,
                                statValue = stat,
                                saved = event.id in savedIds,
                                approximate = event.id in approximateIDs,
                                joinable = mapJoinableEvent(event, spanish, date),
                                spanish = spanish,
                                onOpen = {
                                    link.focus(event.id, MapPinCenter, EventMapFocusOwner.NearMeTap)
                                    onOpenEvent(event.id, dayOf[event.id].orEmpty())
                                },
                            )
                        }
                    }
                }
            }

            // Keys are event ids, so ordered must not hold duplicate ids; LazyColumn rejects
            // repeated keys.
            items(
                ordered,
                key = { it.id },
                contentType = { "map-list-card" },
            ) { event ->
                val hours = state.capabilities[event.id].hoursWinningIfExpanded()
                    .liveHours(now)?.compactValue
                // The hours accent is set only when live hours exist. A missing day entry opens
                // the event with an empty string.
                EventListCard(
                    event = event,
                    statId = event.id,
                    statValue = hours,
                    statAccent = MapPinStatAccent.Hours.takeIf { hours != null },
                    saved = event.id in savedIds,
                    approximate = event.id in approximateIDs,
                    joinable = mapJoinableEvent(event, spanish, date),
                    spanish = spanish,
                    onOpen = {
                        link.focus(event.id, MapPinCenter, EventMapFocusOwner.SheetCardTap)
                        onOpenEvent(event.id, dayOf[event.id].orEmpty())
                    },
                )
            }
        }
        MapAttribution(
            spanish,
            attributionMaxWidth,
            Modifier
                .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
        )
    }

}
