package com.ixlevo

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Switches to the events tab, clears the query and the search flag, and scrolls the list back to the top.
private fun onEventsTab(
    listState: LazyListState,
    mapState: MapScreenState,
    riseState: MapRiseState,
    tabState: MutableState<AppTab>,
    tabQuery: MutableState<String?>,
    query: MutableState<String?>,
    searchOpen: MutableState<Boolean>,
) {
    selectTab(mapState, riseState, tabState, tabQuery, AppTab.EVENTS)
    writeText(query, null)
    writeFlagC(searchOpen, false)
    // This is a request, so the jump to the first item happens on the list's next layout pass, not
    // straight away.
    listState.requestScrollToItem(0)
    mapState.openFresh()
}

// A day that is already in the plan is taken off it; any other tap shows that day.
private fun onDayTapped(
    day: String,
    date: LocalDate,
    pageState: MutableState<Boolean>,
    planned: MutableState<List<String>>,
    strips: PlanStrips,
    scope: CoroutineScope,
    planState: MutableState<Boolean>,
    listState: LazyListState,
    query: MutableState<String?>,
) {
    // Taking a day off the plan needs three things: no page is open, the tapped day string matches
    // the date's ISO text, and the day is already planned. Any other tap falls through to showDay
    // with no query.
    if (!readFlagB(pageState) && day == date.toString() && readList(planned).contains(day)) {
        planOff(day, strips, scope, planned, planState, listState)
    } else {
        showDay(date, day, listState, planned, pageState, query, null)
    }
}

/**
 * The check uses the current instant from nowState, so the same event and day can give a different
 * answer as that instant moves forward.
 */
private fun isEventSaved(
    events: SavedEvents,
    feed: ManagedFeed,
    nowState: MutableState<Instant>,
    event: Event,
    day: String,
): Boolean = events.contains(event, day, feed, readInstant(nowState))

// The saved-list layer; it is only built once a feed is there.
@Composable
private fun AnimatedVisibilityScope.savedListLayer(
    feed: ManagedFeed?,
    selected: Boolean,
    coveredA: Boolean,
    coveredB: Boolean,
    coveredC: Boolean,
    coveredD: Boolean,
    coveredE: Boolean,
    coveredF: Boolean,
    overlayState: MutableState<Boolean>,
    bottomPadding: Dp,
    feedState: FeedState,
    events: SavedEvents,
    nearMe: NearMeHandle,
    selectedEvent: MutableState<Event?>,
    selectedDay: MutableState<String?>,
    sheetOpen: MutableState<Boolean>,
    follow: YouFollow,
    savedOrder: List<String>,
    removals: MutableIntState,
    hideExpired: MutableState<Boolean>,
    nowState: MutableState<Instant>,
) {
    if (feed != null) {
        // The layer gets true when this tab isn't selected, when the overlay flag is set, or when
        // any of the six covering flags is set. It gets false only if none of these holds.
        Layer(!selected || coveredA || coveredB || readFlagC(overlayState) || coveredC || coveredD || coveredE || coveredF) {
            savedListContent(
                bottomPadding,
                feed,
                feedState,
                events,
                nearMe,
                selectedEvent,
                selectedDay,
                sheetOpen,
                follow,
                savedOrder,
                removals,
                hideExpired,
                nowState,
            )
        }
    }
}

@Composable
private fun savedListContent(
    bottomPadding: Dp,
    feed: ManagedFeed,
    feedState: FeedState,
    events: SavedEvents,
    nearMe: NearMeHandle,
    selectedEvent: MutableState<Event?>,
    selectedDay: MutableState<String?>,
    sheetOpen: MutableState<Boolean>,
    follow: YouFollow,
    savedOrder: List<String>,
    removals: MutableIntState,
    hideExpired: MutableState<Boolean>,
    nowState: MutableState<Instant>,
) {
    Box(modifier = Modifier.fillMaxSize().padding(bottom = bottomPadding)) {
        // The callbacks are remembered against the states or store they capture, so they keep the
        // same identity across recompositions and are rebuilt only when those keys change.
        val onOpen = remember(selectedEvent, selectedDay) { SavedEventOpener(selectedEvent, selectedDay) }
        // Every removal bumps the counter so the sheet rebuilds its rows.
        val onRemove: (List<String>) -> Unit = remember(events) {
            { ids ->
                events.remove(ids)
                writeCount(removals, readCount(removals) + 1)
            }
        }
        // This handler and onRemove share the same removals counter, so removing items either way
        // makes the sheet rebuild.
        val onRemoveEach = remember(events) { SavedEventRemover(events, removals) }
        val onDismiss: () -> Unit = remember(sheetOpen) { { writeFlagD(sheetOpen, false) } }
        // The counter is read here as a plain value, so each bump changes the sheet's input and
        // the rows are rebuilt.
        SavedListSheet(
            feed,
            feedState.source,
            events,
            readCount(removals),
            readFlagA(hideExpired),
            readInstant(nowState),
            nearMe,
            onOpen,
            onRemove,
            onRemoveEach,
            onDismiss,
            follow,
            savedOrder,
        )
    }
}

@Composable
private fun followHashtagContent(
    store: FollowStore,
    feed: ManagedFeed,
    sheetOpen: MutableState<Boolean>,
    hideExpired: MutableState<Boolean>,
) {
    FollowHashtagSheet(store, feed, readFlagA(hideExpired), { writeFlagA(sheetOpen, false) })
}

@Composable
private fun muteRecoveryContent(
    follow: YouFollow,
    feed: ManagedFeed,
    screenOpen: MutableState<Boolean>,
    hideExpired: MutableState<Boolean>,
    nowState: MutableState<Instant>,
) {
    MuteRecoveryScreen(follow, feed, readFlagA(hideExpired), readInstant(nowState), { writeFlagB(screenOpen, false) })
}

// The feed overlay layer; it is only built once the feed state is there.
@Composable
private fun AnimatedVisibilityScope.feedOverlayLayer(
    feedState: FeedState?,
    selected: Boolean,
    coveredA: Boolean,
    coveredB: Boolean,
    overlayState: MutableState<Boolean>,
    listState: MutableState<Boolean>,
    preferences: SharedPreferences,
    searchState: MutableState<Boolean>,
    pageState: MutableState<Boolean>,
    onClose: () -> Unit,
    tabState: MutableState<Boolean>,
    sheetState: MutableState<Boolean>,
) {
    if (feedState != null) {
        // Same rule as the saved-list layer, but only two covering flags and the overlay flag are
        // checked here.
        Layer(!selected || coveredA || readFlagC(overlayState) || coveredB) {
            feedOverlayContent(
                feedState,
                listState,
                preferences,
                searchState,
                overlayState,
                pageState,
                onClose,
                tabState,
                sheetState,
            )
        }
    }
}
