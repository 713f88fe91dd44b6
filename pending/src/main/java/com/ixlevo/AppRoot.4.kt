package com.ixlevo

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import java.time.Instant
import java.time.LocalDate

/**
 * onCloseNative only clears settingsState, while onCloseFestival is the caller's onClose. The two
 * close paths are kept distinct.
 */
@Composable
private fun settingsContent(
    feedState: FeedState,
    flagState: MutableState<Boolean>,
    preferences: SharedPreferences,
    aboutState: MutableState<Boolean>,
    supportState: MutableState<Boolean>,
    settingsState: MutableState<Boolean>,
    onClose: () -> Unit,
    sheetState: MutableState<Boolean>,
    instantState: MutableState<Instant>,
) {
    val flag by flagState
    val day by instantState
    // The toggle is rebuilt only when the preferences or the flag state object changes.
    val onFlagToggle = remember(flagState, preferences) { prefToggle(preferences, flagState) }
    val onRefresh = remember { { AppFeed.requestRefresh(); Unit } }
    val onAboutOpen = remember(aboutState) { { aboutState.value = true; Unit } }
    val onSupportOpen = remember(supportState) { { supportState.value = true; Unit } }
    val onSettingsClose = remember(settingsState) { { settingsState.value = false; Unit } }
    // Settings is hidden before the sheet is shown, so after this callback the two flags are never
    // both true.
    val onSettingsToSheet = remember(settingsState, sheetState) {
        {
            settingsState.value = false
            sheetState.value = true
            Unit
        }
    }
    SettingsScreen(
        feed = feedState,
        isFlag = flag,
        today = day,
        onFlagToggle = onFlagToggle,
        onRefreshFeed = onRefresh,
        onAbout = onAboutOpen,
        onSupport = onSupportOpen,
        onCloseNative = onSettingsClose,
        onCloseFestival = onClose,
        onShowFestival = onSettingsToSheet,
    )
}

// The About data sheet layer, only when a feed state is available.
@Composable
private fun aboutVisibleContent(
    feedState: FeedState?,
    sheetVisible: Boolean,
    keepOpen: Boolean,
    supportState: MutableState<Boolean>,
    aboutState: MutableState<Boolean>,
    flagState: MutableState<Boolean>,
    instantState: MutableState<Instant>,
    scope: AnimatedVisibilityScope,
) {
    feedState?.let { feed ->
        Layer(!sheetVisible || supportState.value || keepOpen) {
            aboutSheetContent(feed, aboutState, flagState, instantState)
        }
    }
}

// The About data sheet
@Composable
private fun aboutSheetContent(
    feedState: FeedState,
    aboutState: MutableState<Boolean>,
    flagState: MutableState<Boolean>,
    instantState: MutableState<Instant>,
) {
    val flag by flagState
    val instant by instantState
    val onDismiss = remember(aboutState) { { aboutState.value = false; Unit } }
    AboutDataSheet(feedState, flag, instant, onDismiss)
}

// The Support sheet layer.
@Composable
private fun supportVisibleContent(
    forceShow: Boolean,
    supportState: MutableState<Boolean>,
    flagState: MutableState<Boolean>,
    scope: AnimatedVisibilityScope,
) {
    // The first argument is true while the support flag is off, unless forceShow overrides it.
    Layer(!supportState.value || forceShow) { supportSheetContent(supportState, flagState) }
}

// The Support sheet content
@Composable
private fun supportSheetContent(supportState: MutableState<Boolean>, flagState: MutableState<Boolean>) {
    val flag by flagState
    val onDismiss = remember(supportState) { { supportState.value = false; Unit } }
    SupportSheet(flag, onDismiss)
}

// The event detail screen with its callbacks.
@Composable
private fun eventDetailContent(
    event: Event,
    feed: ManagedFeed?,
    events: SavedEvents,
    date: LocalDate,
    selectedDay: MutableState<String?>,
    flagState: MutableState<Boolean>,
    preferences: SharedPreferences,
    pendingDay: MutableState<String?>,
    follow: YouFollow,
    f: Dp,
    instantState: MutableState<Instant>,
    savedIdsState: State<Set<String>>,
    mapState: MutableState<Boolean>,
    mapScreenState: MapScreenState,
    mapRiseState: MapRiseState,
    tabState: MutableState<Boolean>,
    pinState: MutableState<Boolean>,
    searchState: MutableState<Boolean>,
    sortState: MutableState<Boolean>,
    listState: LazyListState,
    countState: MutableIntState,
    followState: MutableState<Boolean>,
    muteState: MutableState<MuteRequest?>,
) {
    val dayText = selectedDay.value
    val flag by flagState
    val instant by instantState
    // Whether this event is saved — tied to the specific date shown
    val isSaved = feed?.let {
        // With no selected day, the saved check uses the day SavedEvents.saveDay picks for today.
        // With no feed, the event counts as not saved.
        events.contains(
            event,
            selectedDay.value ?: SavedEvents.saveDay(event, null, today = instantState.value),
            it,
            today = instantState.value,
        )
    } ?: false
    // Unlike isSaved, this checks the event id alone, whatever the date.
    val isSavedSeries = event.id in savedIdsState.value
    // Label for another saved occurrence of this event, if any
    val seriesLabel = feed?.let {
        events.otherSavedDay(
            event,
            selectedDay.value ?: SavedEvents.saveDay(event, null, today = instantState.value),
            it,
        )?.let { day -> YouText.savedSeries(LocalDate.parse(day), flag) }
    }

    // The selected day if the event runs on it, otherwise the next day it runs.
    val matchDay = selectedDay.value?.takeIf { matchesDay(event, it, today = instantState.value) }
        ?: nextMatchingDay(event, date, 366L, today = instantState.value)
    // When no matching day exists, onDayTap is null, so the detail screen gets no day-tap handler.
    val onDayTap = matchDay?.let { day ->
        remember(
            mapState,
            mapScreenState,
            mapRiseState,
            tabState,
            pendingDay,
            selectedDay,
            pinState,
            searchState,
            day,
            sortState,
            listState,
            event,
        ) { { onDaySelected(day, listState, mapRiseState, mapScreenState, event, mapState, tabState, pendingDay, selectedDay, pinState, searchState, sortState) } }
    }

    // instantState and countState are passed as state objects rather than values. The callback
    // therefore reads the current instant when it runs, and the changing instant is not a remember
    // key.
    val onShown = remember(feed, events, event, selectedDay) {
        { onEventShown(event, selectedDay, instantState, feed, events, countState) }
    }
    val onFlagToggle = remember(flagState, preferences) { prefToggle(preferences, flagState) }
    val onClearDay = remember(pendingDay) { { pendingDay.value = null; Unit } }
    // Follow from the event detail
    val onFollow = remember(event, selectedDay) {
        { followSubject: FollowSubject -> onFollowSubject(event, selectedDay, followState, followSubject) }
    }
    // Mute request from the event detail
    val onMute = remember { { request: MuteRequest -> muteState.value = request } }

    EventDetailsScreen(
        event = event,
        day = dayText,
        isFlag = flag,
        today = instant,
        isSaved = isSaved,
        isSavedSeries = isSavedSeries,
        onEventShown = onShown,
        onFlagToggle = onFlagToggle,
        onClearDay = onClearDay,
        follow = follow,
        feed = feed,
        onFollow = onFollow,
        onMute = onMute,
        onDayTap = onDayTap,
        seriesSavedLabel = seriesLabel,
        titleScale = f,
    )
}
