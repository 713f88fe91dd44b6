package com.ixlevo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.Instant

private fun setDistrict(
    state: MutableState<String?>,
    slug: String?,
) {
    state.value = slug
}

private fun setFilter(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setMapFocus(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setDetailKey(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setSheetKey(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setFocusedEventKey(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setFollowBreaks(
    state: MutableState<List<String>>,
    value: List<String>,
) {
    state.value = value
}

private fun setMuteRequest(
    state: MutableState<MuteRequest?>,
    value: MuteRequest?,
) {
    state.value = value
}

private fun setFollowExplanationRequest(
    state: MutableState<FollowExplanationRequest?>,
    value: FollowExplanationRequest?,
) {
    state.value = value
}

private fun setAuthState(
    state: MutableState<AuthAndroidState>,
    value: AuthAndroidState,
) {
    state.value = value
}

private fun setSavedRevision(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun setInstant(
    state: MutableState<Instant>,
    value: Instant,
) {
    state.value = value
}

private fun setTab(
    state: MutableState<AppTab>,
    value: AppTab,
) {
    state.value = value
}

private fun setWeekOffset(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun readDayIndex(state: State<DayIndexSnapshot>): DayIndexSnapshot = state.value

private fun readSavedIds(state: State<Set<String>>): Set<String> = state.value

private fun setRefreshTick(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun onFollowSubjectPicked(
    event: Event,
    saved: MutableState<String?>,
    requestState: MutableState<FollowExplanationRequest?>,
    subject: FollowSubject,
) {
    // Captures the focused occurrence key at pick time, so later focus changes do not alter this
    // request.
    setFollowExplanationRequest(requestState, FollowExplanationRequest(event, readFocusedEventKey(saved), subject))
}

private fun openEventFromList(
    key: String?,
    listState: LazyListState,
    rise: MapRiseState,
    map: MapScreenState,
    event: Event,
    saved: MutableState<AppTab>,
    mapFocus: MutableState<String?>,
    detailKey: MutableState<String?>,
    sheetKey: MutableState<String?>,
    filter: MutableState<String?>,
    savedKey: MutableState<String?>,
    follow: MutableState<Boolean>,
) {
    // selectTab receives mapFocus too, so the clears below run after it to overwrite whatever it
    // set, leaving only the requested event focused.
    selectTab(map, rise, saved, mapFocus, AppTab.EVENTS)
    setMapFocus(mapFocus, null)
    setDetailKey(detailKey, null)
    setSheetKey(sheetKey, null)
    setFilter(filter, null)
    // Keeps the occurrence key the list was showing, so later save and follow actions target that
    // occurrence.
    setFocusedEventKey(savedKey, key)
    setListPinned(follow, false)
    // requestScrollToItem applies at the next layout pass without animating, so the list is back
    // at the top when the events tab shows.
    listState.requestScrollToItem(0)
    rise.snapTo(0f)
    // The map is reset first and only then asked for the event, so the request is not mixed with
    // the previous map selection.
    map.openFresh()
    map.requestEvent(event.id, key)
}

private fun toggleSavedEvent(
    event: Event,
    saved: MutableState<String?>,
    savedStamp: MutableState<Instant>,
    feed: ManagedFeed,
    savedEvents: SavedEvents,
    savedCount: MutableIntState,
) {
    val savedKey = readFocusedEventKey(saved)
    // With no focused occurrence key, the save day is derived from the event and the current
    // saved-stamp instant.
    toggleSavedOccurrence(feed, savedEvents, savedStamp, savedCount, event, savedKey ?: SavedEvents.saveDay(event, null, readInstant(savedStamp)))
}

@Composable
private fun MuteSheetContent(
    follow: YouFollow?,
    request: MuteRequest,
    savedStamp: MutableState<Instant>,
    muteRequest: MutableState<MuteRequest?>,
    open: MutableState<Boolean>,
    feed: ManagedFeed,
) {
    MuteActionSheet(
        follow,
        request,
        feed,
        readSheetOpen(open),
        readInstant(savedStamp),
        { setMuteRequest(muteRequest, null) },
    )
}

@Composable
private fun FollowExtrasContent(
    follow: YouFollow?,
    request: FollowExplanationRequest,
    open: MutableState<Boolean>,
    followExplanation: MutableState<FollowExplanationRequest?>,
) {
    FollowExtrasSheet(
        follow = follow,
        explanation = request.subject,
        event = request.event,
        open = readSheetOpen(open),
        onClose = { setFollowExplanationRequest(followExplanation, null) },
    )
}

// Returns the given value, or the last non-null value seen when it is null.
@Composable
private fun <T> rememberLastNonNull(value: T?): T? {
    val lastValue = remember { LastValue<T>() }
    // SideEffect runs only after the composition is applied, so values from a discarded
    // composition are never kept.
    SideEffect {
        if (value != null) lastValue.value = value
    }
    // Returns null until a non-null value has been applied once.
    return value ?: lastValue.value
}

@Composable
private fun Layer(
    isCovered: Boolean,
    content: @Composable () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().fgHiddenWhenCovered(isCovered)) {
        content()
    }
}
