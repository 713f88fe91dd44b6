package com.ixlevo

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Helpers for AppRoot: reading and writing the screen's state holders, the saved-event
// toggles, the plan strips, and the day and date pickers.
private fun readSpanish(state: MutableState<Boolean>) = state.value

private fun writeSpanish(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pickText(state: MutableState<Boolean>, english: String, spanish: String): String =
    if (readSpanish(state)) spanish else english

internal fun setLanguage(preferences: SharedPreferences, state: MutableState<Boolean>, value: Boolean) {
    // The in-memory state changes first; apply() writes the preference in the background.
    writeSpanish(state, value)
    preferences.edit().putBoolean("spanish", value).apply()
}

private fun readDismissed(state: MutableState<Boolean>) = state.value

private fun writeDismissed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFollowing(state: MutableState<Boolean>) = state.value

private fun writeFollowing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMuteRequest(state: MutableState<MuteRequest?>) = state.value

private fun readFollowRequest(state: MutableState<FollowExplanationRequest?>) = state.value

private fun readAuthState(state: MutableState<AuthAndroidState?>) = state.value

private fun DisposableEffectScope.authObserver(
    controller: AuthAndroidController,
    state: MutableState<AuthAndroidState?>,
): DisposableEffectResult {
    // A fresh owner per effect, so stopping on dispose ends only this registration.
    val owner = Any()
    controller.observe(owner) { writeAuthState(state, it) }
    return AuthDisposable(controller, owner)
}

private fun readSavedCount(state: MutableIntState) = state.intValue

internal fun toggleSaved(events: SavedEvents, state: MutableIntState, id: String) {
    events.toggle(id)
    // Bumped on every toggle, whether the id was added or removed.
    writeSavedCount(state, readSavedCount(state) + 1)
}

private class AuthDisposable(private val controller: AuthAndroidController, private val owner: Any) : DisposableEffectResult {
    override fun dispose() {
        controller.stop(owner)
    }
}

private fun isMuteExcluded(rules: MuteRules, feed: ManagedFeed, now: MutableState<Instant>, event: Event, occurrence: String) =
    rules.isExcluded(event, occurrence, feed, readNow(now))

/**
 * With no feed or a locked SavedEvents, the toggle is ignored and the counter is left unchanged.
 */
private fun toggleSavedOccurrence(feed: ManagedFeed?, events: SavedEvents, now: MutableState<Instant>, count: MutableIntState, event: Event, occurrence: String) {
    if (feed == null || events.locked) return
    val added = events.toggle(event, occurrence, feed, readNow(now))
    // The counter goes up on both add and remove, so it counts changes rather than saved items.
    writeSavedCount(count, readSavedCount(count) + 1)
    // Undo is offered only after a removal; adding drops any pending undo token.
    if (!added) {
        SavedUndo.offer(event.id, event.title, events.undo?.token)
    } else {
        SavedUndo.token?.let { SavedUndo.clear(it) }
    }
}

private fun planOff(
    key: String,
    strips: PlanStrips,
    composeScope: CoroutineScope,
    list: MutableState<List<String>>,
    ready: MutableState<Boolean>,
    listState: LazyListState,
) {
    writePlanList(list, readPlanList(list) - key)
    strips.open = emptySet()
    writeOpen(ready, true)
    composeScope.launch {
        // Give the list a frame to update before scrolling back to the top.
        delay(16)
        listState.scrollToItem(0)
    }
}

internal fun togglePlan(
    key: String,
    strips: PlanStrips,
    list: MutableState<List<String>>,
    coroutineScope: CoroutineScope,
    ready: MutableState<Boolean>,
    listState: LazyListState,
    count: MutableIntState,
    open: MutableState<Boolean>,
) {
    // A key already in the list is removed; otherwise it is added and the plan count goes up.
    if (key in readPlanList(list)) {
        planOff(key, strips, coroutineScope, list, ready, listState)
    } else {
        writePlanList(list, readPlanList(list) + key)
        writePlanCount(count, readPlanCount(count) + 1)
        writeReady(open, true)
        strips.open = emptySet()
        writeOpen(ready, true)
    }
}

internal fun open(querySeed: MutableState<String>, selected: MutableState<String>, seed: String, event: String) {
    writeOpenKey(querySeed, seed)
    writeOpenValue(selected, event)
}

internal fun selectTab(
    screen: MapScreenState,
    sheet: MapRiseState,
    tab: MutableState<AppTab>,
    search: MutableState<String?>,
    target: AppTab,
) {
    // Reselecting the current tab returns early and keeps the map, sheet and search as they are.
    if (target == readTab(tab)) return
    screen.close()
    // The sheet collapses to offset 0 before the tab changes.
    sheet.snapTo(0f)
    writeSearch(search, null)
    writeTab(tab, target)
}

private fun showDay(
    today: LocalDate,
    date: String?,
    listState: LazyListState,
    plans: MutableState<List<String>>,
    includePast: MutableState<Boolean>,
    dayFilter: MutableState<String?>,
    next: String?,
) {
    // A null next clears the day filter, but the comparisons below still treat it as today.
    val filter = next ?: today.toString()
    val planned = filter == today.toString() && filter in readPlanList(plans)
    // Jump to the top when past items were expanded or the day changes, except when the day is
    // today and today is in the plan list.
    if ((readExpanded(includePast) || filter != date) && !planned) listState.requestScrollToItem(0)
    writeDayFilter(dayFilter, next)
    // Expanded past items are collapsed on every day change, including picking the same day.
    writeExpanded(includePast, false)
}

private fun readTab(state: MutableState<AppTab>) = state.value

private fun readLabel(state: MutableState<String>) = state.value

private fun chooseDate(
    today: LocalDate,
    calendar: Context,
    date: String?,
    listState: LazyListState,
    plans: MutableState<List<String>>,
    includePast: MutableState<Boolean>,
    dayFilter: MutableState<String?>,
) {
    // A null or unparseable date makes LocalDate.parse throw, so the picker opens on today
    // instead.
    val selected = runCatching { LocalDate.parse(date) }.getOrDefault(today)
    // DatePickerDialog counts months from zero while LocalDate counts from one, hence the -1 here
    // and +1 in the callback: March is monthValue 3 and picker month 2.
    DatePickerDialog(
        calendar,
        { _, year, month, day ->
            showDay(today, date, listState, plans, includePast, dayFilter, LocalDate.of(year, month + 1, day).toString())
        },
        selected.year,
        selected.monthValue - 1,
        selected.dayOfMonth,
    ).show()
}

private fun readExpanded(state: MutableState<Boolean>) = state.value

private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readNow(state: MutableState<Instant>) = state.value

private fun readDetail(state: MutableState<String?>) = state.value

private fun readDate(state: MutableState<String?>) = state.value

private fun readSubtitle(state: MutableState<String?>) = state.value

private fun readPinned(state: MutableState<Boolean>) = state.value

private fun writePinned(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMuted(state: MutableState<Boolean>) = state.value

private fun writeMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLocked(state: MutableState<Boolean>) = state.value

private fun writeLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>) = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearch(state: MutableState<String?>) = state.value

private fun readPlanList(state: MutableState<List<String>>) = state.value

private fun readReady(state: MutableState<Boolean>) = state.value

private fun writeReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpen(state: MutableState<Boolean>) = state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlanName(state: MutableState<String?>) = state.value

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRevision(state: MutableIntState) = state.intValue

private fun readPlanCount(state: MutableIntState) = state.intValue
