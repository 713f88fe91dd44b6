/*
 * Builds the app's Compose root: AppRoot creates the stores kept in the preferences file (language
 * flag, saved events, follows, mute rules) and the screen's state holders, advances a clock once a
 * minute, and hands the holders down to AppRootContent and to the sheets stacked above it. Most
 * helpers only get or set one holder's value. Actions such as togglePlan, showDay, selectTab and
 * openEventFromList change the screen by writing several holders in a fixed order. Layers later in
 * AppRoot's Box are drawn over earlier ones, and Layer hides a layer while something covers it.
 * Every change to saved events bumps a revision counter, so screens that read it recompose.
 */
package com.ixlevo

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlevo.fultongrid.android.ApproximateIdsTask
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Helpers for AppRoot: reading and writing the screen's state holders, the saved-event
// toggles, the plan strips, and the day and date pickers.
private fun readSpanish(state: MutableState<Boolean>) = state.value

private fun writeSpanish(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the Spanish text while the language flag is true and the English text otherwise.
 */
private fun pickText(state: MutableState<Boolean>, english: String, spanish: String): String =
    if (readSpanish(state)) spanish else english

/**
 * Updates the in-memory flag first so the UI switches at once, then stores the flag under the
 * "spanish" key with apply(), which writes in the background. AppRoot reads that same key at
 * start, so the choice survives a restart.
 */
internal fun setLanguage(preferences: SharedPreferences, state: MutableState<Boolean>, value: Boolean) {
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

/**
 * Registers an observer that copies each new auth state into the holder. A fresh Any() serves as
 * the owner, so the AuthDisposable returned removes exactly this registration when the effect
 * leaves the composition or its key changes.
 */
private fun DisposableEffectScope.authObserver(
    controller: AuthAndroidController,
    state: MutableState<AuthAndroidState?>,
): DisposableEffectResult {
    val owner = Any()
    controller.observe(owner) { writeAuthState(state, it) }
    return AuthDisposable(controller, owner)
}

private fun readSavedCount(state: MutableIntState) = state.intValue

/**
 * The holder passed in is used as a revision counter, not as a count of saved items. Toggling the
 * id and then adding one makes every reader of the counter recompose. For example, 4 becomes 5
 * whether the id was added or removed.
 */
internal fun toggleSaved(events: SavedEvents, state: MutableIntState, id: String) {
    events.toggle(id)
    writeSavedCount(state, readSavedCount(state) + 1)
}

/**
 * Unregisters the observer added by authObserver. It uses the same owner object, so other
 * observers of the controller are not affected.
 */
private class AuthDisposable(private val controller: AuthAndroidController, private val owner: Any) : DisposableEffectResult {
    override fun dispose() {
        controller.removeObserver(owner)
    }
}

/**
 * Asks the mute rules whether this occurrence is excluded, using the instant held by the clock
 * state at the moment of the call.
 */
private fun isMuteExcluded(rules: MuteRules, feed: ManagedFeed, now: MutableState<Instant>, event: Event, occurrence: String) =
    rules.isExcluded(event, occurrence, feed, readNow(now))

/**
 * Does nothing without a feed or while the saved events are locked. Otherwise it toggles the
 * occurrence and bumps the revision. If the toggle removed the item (added is false), an undo is
 * offered with the event's id, title and the store's undo token. If it added the item, any pending
 * undo is cleared so an old undo cannot act on the new save.
 */
private fun toggleSavedOccurrence(feed: ManagedFeed?, events: SavedEvents, now: MutableState<Instant>, count: MutableIntState, event: Event, occurrence: String?) {
    if (feed == null || events.locked) return
    val added = events.toggle(event, occurrence, feed, readNow(now))
    writeSavedCount(count, readSavedCount(count) + 1)
    if (!added) {
        SavedUndo.offer(event.id, event.title, events.undo?.token)
    } else {
        SavedUndo.token?.let { SavedUndo.clear(it) }
    }
}

/**
 * Removes a day from the plan. It writes a new list instead of changing the old one, so Compose
 * sees the change. It then closes every strip, sets the flag passed as ready, and scrolls the list
 * to its top after a short pause.
 */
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
    // scrollToItem suspends, so it runs in a coroutine from the composition's scope. The 16 ms
    // wait happens inside that coroutine and does not block the caller.
    composeScope.launch {
        // Give the list a frame to update before scrolling back to the top.
        delay(16)
        listState.scrollToItem(0)
    }
}

/**
 * Adds or removes one day key. A key already in the list goes through planOff. A new key is
 * appended and the counter is increased by one (0 becomes 1 on the first add). Both branches then
 * close all strips and set the flag passed as ready. Only the add branch sets the flag passed as
 * open. Because a key is appended only when it is absent, the list never holds duplicates.
 */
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
    // Membership is checked on the current list value, so a second tap on the same key undoes the
    // first.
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

/**
 * Stores the event id and its day. AppRoot looks up the detail event from the first holder, so
 * writing a non-null id opens the detail screen. The day may be null, as in the search screen's
 * callback.
 */
internal fun open(querySeed: MutableState<String?>, selected: MutableState<String?>, seed: String, event: String?) {
    writeOpenKey(querySeed, seed)
    writeOpenValue(selected, event)
}

/**
 * Switches tabs and resets the map and the search on the way.
 */
internal fun selectTab(
    screen: MapScreenState,
    sheet: MapRiseState,
    tab: MutableState<AppTab>,
    search: MutableState<String?>,
    target: AppTab,
) {
    // An early return on the current tab keeps the map, the sheet position and any open search as
    // they are.
    if (target == readTab(tab)) return
    screen.close()
    // Snaps the rising map sheet fully down and clears the search query. A null query is what
    // closes the search overlay in AppRootContent.
    sheet.snapTo(0f)
    writeSearch(search, null)
    writeTab(tab, target)
}

/**
 * A null next means today: the filter falls back to today's key and the shown-day holder is
 * cleared. The list jumps to its top when the all-upcoming flag was on or the day changes, except
 * when the target is today and today is in the plan. For example, if day d is shown and next is
 * null, the filter is today, which is not d, so the list scrolls, the shown day becomes null and
 * all-upcoming is switched off.
 */
private fun showDay(
    today: LocalDate,
    date: String?,
    listState: LazyListState,
    plans: MutableState<List<String>>,
    includePast: MutableState<Boolean>,
    dayFilter: MutableState<String?>,
    next: String?,
) {
    val filter = next ?: today.toString()
    val planned = filter == today.toString() && filter in readPlanList(plans)
    // requestScrollToItem does not suspend. The jump takes effect on the list's next layout pass,
    // so no coroutine is needed here.
    if ((readExpanded(includePast) || filter != date) && !planned) listState.requestScrollToItem(0)
    writeDayFilter(dayFilter, next)
    writeExpanded(includePast, false)
}

private fun readTab(state: MutableState<AppTab>) = state.value

private fun readLabel(state: MutableState<String>) = state.value

/**
 * Opens the platform date picker on the shown day. If the shown day is null or fails to parse,
 * runCatching makes today the start instead. The chosen date then goes through showDay as an ISO
 * string.
 */
private fun chooseDate(
    today: LocalDate,
    calendar: Context,
    date: String?,
    listState: LazyListState,
    plans: MutableState<List<String>>,
    includePast: MutableState<Boolean>,
    dayFilter: MutableState<String?>,
) {
    // DatePickerDialog counts months from zero, while LocalDate counts from one. So the start
    // month is lowered by one and the picked month raised by one: March is monthValue 3, becomes 2
    // in the dialog, and 2 comes back as 3.
    val selected = runCatching { LocalDate.parse(date) }.getOrDefault(today)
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

// Root content: the header, the selected tab's screen with the search overlay on top, and the tab bar.
@Composable
private fun AppRootContent(
    coveredByMenu: Boolean,
    coveredBySheet: Boolean,
    spanish: MutableState<Boolean>,
    preferences: SharedPreferences,
    menuOpen: MutableState<Boolean>,
    tab: MutableState<AppTab>,
    mapScreen: MapScreenState,
    mapRise: MapRiseState,
    searchQuery: MutableState<String?>,
    shownDay: MutableState<String?>,
    dayPicked: MutableState<Boolean>,
    eventsListState: LazyListState,
    bottomInset: Dp,
    searchOpen: Boolean,
    eventsError: Boolean,
    feedState: FeedState?,
    feed: ManagedFeed?,
    index: DayIndex,
    today: LocalDate,
    dayKey: String,
    savedIds: Set<String>,
    nearMe: NearMeHandle,
    actions: SectionMenuActions,
    planPromptShown: MutableState<Boolean>,
    pickedDays: MutableState<List<String>>,
    planStrips: PlanStrips,
    coroutineScope: CoroutineScope,
    categoryId: MutableState<String?>,
    planStripIndex: MutableIntState,
    planDay: MutableState<Boolean>,
    openEventId: MutableState<String?>,
    openEventDay: MutableState<String?>,
    showPlans: Boolean,
    visibility: EventVisibility?,
    savedEvents: SavedEvents,
    youListState: LazyListState,
    followPromptOpen: MutableState<Boolean>,
    follow: YouFollow,
    followed: List<ResolvedSavedItem>?,
    marketRepository: MarketRepository,
    now: MutableState<Instant>,
    marketCollapsed: MutableState<Boolean>,
    savedRevision: MutableIntState,
) {
    // The outer box paints the app background and the paper grain under everything else.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FgTheme.palette.background)
            .paperGrain(),
    ) {
        // Hides the header, the tab content and the tab bar while the settings menu or any sheet
        // covers them. AppRoot passes settingsOpen and its combined sheetOpen flag.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .fgHiddenWhenCovered(coveredByMenu || coveredBySheet),
        ) {
            // Each header callback is remembered with the holders it captures as keys. The lambdas
            // therefore stay the same object across recompositions and read the holders only when
            // they are called.
            AppHeader(
                spanish.value,
                remember(spanish, preferences) {
                    { value: Boolean -> setLanguage(preferences, spanish, value) }
                },
                remember(menuOpen) {
                    { menuOpen.value = true }
                },
                remember(tab, mapScreen, mapRise, searchQuery, shownDay, dayPicked, eventsListState) {
                    {
                        // Tapping here returns to the events tab through onEventsTab, which also
                        // resets the shown day and the search.
                        onEventsTab(eventsListState, mapScreen, mapRise, tab, searchQuery, shownDay, dayPicked)
                    }
                },
                mapRise,
            )
            // weight(1f) gives this box all the height between the header and the tab bar.
            // bottomInset adds padding below it, and AppRoot passes zero.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = bottomInset),
            ) {
                // While the search is open, the tab content is passed to fgHiddenWhenCovered. It
                // is not dropped from the tree, so it stays in the composition under the search
                // overlay.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .fgHiddenWhenCovered(searchOpen),
                ) {
                    // The cases are tried in order. The market tab comes first, so it shows even
                    // when the events failed to load or are still loading. Only the other tabs
                    // depend on the error flag and on the feed.
                    when {
                        tab.value == AppTab.MARKET -> {
                            Column(modifier = Modifier.fillMaxSize()) {
                                NearMeStatusNotice(nearMe, spanish.value)
                                // The now lambda has no remember keys and reads the clock holder
                                // each time it is called. The visibility callback stores the
                                // opposite of the reported visibility.
                                MarketTab(
                                    repository = marketRepository,
                                    spanish = spanish.value,
                                    nearMe = marketNearMe(nearMe, spanish.value),
                                    modifier = Modifier.weight(1f),
                                    now = remember { { now.value } },
                                    onListVisibleChange = remember {
                                        { visible: Boolean -> marketCollapsed.value = !visible }
                                    },
                                )
                            }
                        }

                        // The error is checked before the feed, so the message shows whenever the
                        // failure flag is set, even if a feed state is also present.
                        eventsError -> {
                            Text(
                                text = pickText(
                                    spanish,
                                    "The events could not be loaded.",
                                    "No se pudieron cargar los eventos.",
                                ),
                                modifier = Modifier.padding(20.dp),
                                color = FgTheme.palette.ink,
                                style = FgType.body15,
                            )
                        }

                        // Both the feed state and its feed are needed here. Any tab other than
                        // EVENTS at this point goes to YouScreen.
                        feedState != null && feed != null -> {
                            if (tab.value == AppTab.EVENTS) {
                                // EventsScreen takes its arguments by position, so their order has
                                // to match its parameters. The plan list is passed as a set, and
                                // the callbacks are rebuilt only when a holder they capture,
                                // dayKey or today changes.
                                EventsScreen(
                                    feedState,
                                    feed,
                                    index,
                                    today,
                                    now.value,
                                    dayKey,
                                    dayPicked.value,
                                    categoryId.value,
                                    spanish.value,
                                    savedIds,
                                    nearMe,
                                    mapScreen,
                                    mapRise,
                                    eventsListState,
                                    pickedDays.value.toSet(),
                                    planPromptShown.value,
                                    actions,
                                    remember(planPromptShown) {
                                        { planPromptShown.value = true }
                                    },
                                    remember(today, pickedDays, dayPicked, dayKey, eventsListState, shownDay) {
                                        { day: LocalDate ->
                                            showDay(
                                                today,
                                                dayKey,
                                                eventsListState,
                                                pickedDays,
                                                dayPicked,
                                                shownDay,
                                                day.toString(),
                                            )
                                        }
                                    },
                                    remember(
                                        dayPicked,
                                        dayKey,
                                        today,
                                        pickedDays,
                                        planStrips,
                                        planPromptShown,
                                        coroutineScope,
                                        eventsListState,
                                        shownDay,
                                    ) {
                                        {
                                            // A tap on the day header removes today from the plan
                                            // when that applies, and otherwise returns the list to
                                            // today.
                                            onDayTapped(
                                                dayKey,
                                                today,
                                                dayPicked,
                                                pickedDays,
                                                planStrips,
                                                coroutineScope,
                                                planPromptShown,
                                                eventsListState,
                                                shownDay,
                                            )
                                        }
                                    },
                                    remember(categoryId) {
                                        { category: Category? -> categoryId.value = category?.id }
                                    },
                                    remember(
                                        pickedDays,
                                        dayKey,
                                        planStrips,
                                        planPromptShown,
                                        coroutineScope,
                                        eventsListState,
                                        planStripIndex,
                                        planDay,
                                    ) {
                                        {
                                            // Toggles the shown day in the plan. It uses the
                                            // dayKey of the composition that built the lambda,
                                            // which is why dayKey is one of the remember keys.
                                            togglePlan(
                                                dayKey,
                                                planStrips,
                                                pickedDays,
                                                coroutineScope,
                                                planPromptShown,
                                                eventsListState,
                                                planStripIndex,
                                                planDay,
                                            )
                                        }
                                    },
                                    remember(openEventId, openEventDay) {
                                        { id: String, day: String -> open(openEventId, openEventDay, id, day) }
                                    },
                                    showPlans,
                                    PlanOpening(planStripIndex.intValue, planDay.value),
                                    visibility,
                                    planStrips,
                                )
                            } else {
                                // The You tab gets the feed's source along with the feed.
                                val source = feedState.source
                                YouScreen(
                                    feed,
                                    source,
                                    savedEvents,
                                    savedRevision.intValue,
                                    spanish.value,
                                    now.value,
                                    youListState,
                                    nearMe,
                                    remember(openEventId, openEventDay) {
                                        { id: String, day: String -> open(openEventId, openEventDay, id, day) }
                                    },
                                    remember(savedEvents) {
                                        { ids: List<String> ->
                                            savedEvents.remove(ids)
                                            // Bumping the revision after a bulk removal changes
                                            // the value YouScreen receives, so it recomposes with
                                            // the shorter list.
                                            savedRevision.intValue = savedRevision.intValue + 1
                                        }
                                    },
                                    remember(savedEvents) {
                                        { id: String -> toggleSaved(savedEvents, savedRevision, id) }
                                    },
                                    remember(followPromptOpen) {
                                        { followPromptOpen.value = true }
                                    },
                                    follow,
                                    followed,
                                )
                            }
                        }

                        else -> {
                            // Shown while the feed has not arrived and no failure has been
                            // reported.
                            Text(
                                text = pickText(spanish, "Loading events…", "Cargando eventos…"),
                                modifier = Modifier.padding(20.dp),
                                color = FgTheme.palette.ink,
                                style = FgType.body15,
                            )
                        }
                    }
                }

                // The search overlay is drawn after the tab content in the same box, so it sits on
                // top. fgBlockTouchesBelow keeps taps from reaching the hidden content underneath.
                // The overlay needs a loaded feed.
                if (searchOpen && feed != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(FgTheme.palette.background)
                            .fgBlockTouchesBelow(),
                    ) {
                        // A null query cannot reach this point from AppRoot, because searchOpen
                        // means the query is non-null. The empty-string fallback only satisfies
                        // the type. The close callback writes null, which removes the overlay on
                        // the next composition.
                        EventSearchScreen(
                            feed,
                            spanish.value,
                            now.value,
                            searchQuery.value ?: "",
                            remember(searchQuery) {
                                { query: String -> searchQuery.value = query }
                            },
                            remember(openEventId, openEventDay) {
                                { id: String, day: String? -> open(openEventId, openEventDay, id, day) }
                            },
                            visibility,
                            remember(savedEvents, feed) {
                                { event: Event, day: String? -> isEventSaved(savedEvents, feed, now, event, day) }
                            },
                            remember(searchQuery) {
                                { searchQuery.value = null }
                            },
                        )
                    }
                }
            }
            // A tab tap goes through selectTab, so tapping the current tab changes nothing.
            AppTabBar(
                tab.value,
                spanish.value,
                remember(tab, mapScreen, mapRise, searchQuery) {
                    { selected: AppTab -> selectTab(mapScreen, mapRise, tab, searchQuery, selected) }
                },
            )
        }
    }
}

// Switches to the events tab, clears the search, the shown day and all upcoming, and scrolls the list back to the top.
private fun onEventsTab(
    listState: LazyListState,
    mapState: MapScreenState,
    riseState: MapRiseState,
    tabState: MutableState<AppTab>,
    searchQuery: MutableState<String?>,
    shownDay: MutableState<String?>,
    allUpcoming: MutableState<Boolean>,
) {
    // selectTab clears the search only when the tab actually changes. Clearing it again right
    // after covers the case where the events tab was already selected and selectTab returned
    // early.
    selectTab(mapState, riseState, tabState, searchQuery, AppTab.EVENTS)
    writeSearch(searchQuery, null)
    // Clearing the shown day makes AppRoot's dayKey fall back to today. Turning all-upcoming off
    // restores the single-day list.
    writeText(shownDay, null)
    writeFlagC(allUpcoming, false)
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
    // The plan is changed only when all-upcoming is off, the tapped day is today and today is in
    // the plan. Any other tap resets the list to today through showDay with a null next day. For
    // example, a tap while day d is shown scrolls the list to the top and clears the shown day.
    if (!readFlagB(pageState) && day == date.toString() && readList(planned).contains(day)) {
        planOff(day, strips, scope, planned, planState, listState)
    } else {
        showDay(date, day, listState, planned, pageState, query, null)
    }
}

/**
 * Checks whether this occurrence is saved, using the clock value at the time of the call rather
 * than one captured when the lambda was built.
 */
private fun isEventSaved(
    events: SavedEvents,
    feed: ManagedFeed,
    nowState: MutableState<Instant>,
    event: Event,
    day: String?,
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
    selectedEvent: MutableState<String?>,
    selectedDay: MutableState<String?>,
    sheetOpen: MutableState<Boolean>,
    follow: YouFollow,
    savedOrder: List<ResolvedSavedItem>?,
    removals: MutableIntState,
    spanishState: MutableState<Boolean>,
    nowState: MutableState<Instant>,
) {
    // Nothing is composed until a feed exists. The sheet needs the feed to resolve saved items.
    if (feed != null) {
        // Any covering flag hides the layer. With AppRoot's arguments it is hidden while an event
        // detail is open or while settings are open, and shown otherwise.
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
                spanishState,
                nowState,
            )
        }
    }
}

/**
 * Shows the saved-list sheet inside padding and wires its open, remove and dismiss actions to the
 * shared holders. The removal counter is passed as a plain value, so each bump recomposes the
 * sheet.
 */
@Composable
private fun savedListContent(
    bottomPadding: Dp,
    feed: ManagedFeed,
    feedState: FeedState,
    events: SavedEvents,
    nearMe: NearMeHandle,
    selectedEvent: MutableState<String?>,
    selectedDay: MutableState<String?>,
    sheetOpen: MutableState<Boolean>,
    follow: YouFollow,
    savedOrder: List<ResolvedSavedItem>?,
    removals: MutableIntState,
    spanishState: MutableState<Boolean>,
    nowState: MutableState<Instant>,
) {
    Box(modifier = Modifier.fillMaxSize().padding(bottom = bottomPadding)) {
        val onOpen = remember(selectedEvent, selectedDay) { OpenRef1(selectedEvent, selectedDay) }
        // Every removal bumps the counter so the sheet rebuilds its rows.
        val onRemove: (List<String>) -> Unit = remember(events) {
            { ids ->
                events.remove(ids)
                writeCount(removals, readCount(removals) + 1)
            }
        }
        // Removing a single item goes through a handler remembered per saved-event store. It is
        // built with the same removal counter as the bulk removal.
        val onRemoveEach = remember(events) { ToggleSavedRef1(events, removals) }
        // Dismissing clears the flag that AppRoot's AnimatedVisibility watches, so the sheet
        // animates out.
        val onDismiss: () -> Unit = remember(sheetOpen) { { writeFlagD(sheetOpen, false) } }
        SavedListSheet(
            feed,
            feedState.source,
            events,
            readCount(removals),
            readFlagA(spanishState),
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

/**
 * Shows the hashtag follow sheet. Closing it writes false to the flag, and since AppRoot composes
 * this sheet only while that flag is true, closing removes it.
 */
@Composable
private fun followHashtagContent(
    store: FollowStore,
    feed: ManagedFeed,
    sheetOpen: MutableState<Boolean>,
    spanishState: MutableState<Boolean>,
) {
    FollowHashtagSheet(store, feed, readFlagA(spanishState), { writeFlagA(sheetOpen, false) })
}

/**
 * Shows the hidden-and-muted recovery screen. Closing it clears the screen's flag. The back action
 * is null unless AppRoot passes one, which it does only while settings are open.
 */
@Composable
private fun muteRecoveryContent(
    follow: YouFollow,
    feed: ManagedFeed,
    screenOpen: MutableState<Boolean>,
    spanishState: MutableState<Boolean>,
    nowState: MutableState<Instant>,
    onBack: (() -> Unit)?,
) {
    MuteRecoveryScreen(follow, feed, readFlagA(spanishState), readInstant(nowState), { writeFlagB(screenOpen, false) }, onBack)
}

// The feed overlay layer; it is only built once the feed state is there.
@Composable
private fun AnimatedVisibilityScope.feedOverlayLayer(
    feedState: FeedState?,
    selected: Boolean,
    aboutOpen: Boolean,
    recoveryOpen: Boolean,
    supportState: MutableState<Boolean>,
    spanishState: MutableState<Boolean>,
    preferences: SharedPreferences,
    aboutState: MutableState<Boolean>,
    settingsState: MutableState<Boolean>,
    onClose: () -> Unit,
    savedListState: MutableState<Boolean>,
    instantState: MutableState<Instant>,
    recoveryState: MutableState<Boolean>,
) {
    // Settings are built only once a feed state exists, because SettingsScreen receives that
    // state.
    if (feedState != null) {
        // The settings layer is hidden while About, Support or recovery is open over it. AppRoot
        // always passes selected as true.
        Layer(!selected || aboutOpen || readFlagC(supportState) || recoveryOpen) {
            settingsContent(
                feedState,
                spanishState,
                preferences,
                aboutState,
                supportState,
                settingsState,
                onClose,
                savedListState,
                instantState,
                recoveryState,
            )
        }
    }
}

/**
 * Builds the settings screen's callbacks once for each holder they write, so recompositions caused
 * by the clock or the language do not create new lambdas.
 */
@Composable
private fun settingsContent(
    feedState: FeedState,
    spanishState: MutableState<Boolean>,
    preferences: SharedPreferences,
    aboutState: MutableState<Boolean>,
    supportState: MutableState<Boolean>,
    settingsState: MutableState<Boolean>,
    onClose: () -> Unit,
    savedListState: MutableState<Boolean>,
    instantState: MutableState<Instant>,
    recoveryState: MutableState<Boolean>,
) {
    // Reading through a delegate subscribes this composable to the language and the clock, so it
    // recomposes when either changes.
    val spanish by spanishState
    val day by instantState
    // The toggle is rebuilt only when the preferences or the language state object changes.
    val onFlagToggle = remember(spanishState, preferences) { SetLanguageRef2(preferences, spanishState) }
    // The trailing Unit fixes each lambda's result type as Unit, whatever the call or assignment
    // before it produces.
    val onRefresh = remember { { AppFeed.requestRefresh(); Unit } }
    val onAboutOpen = remember(aboutState) { { aboutState.value = true; Unit } }
    val onSupportOpen = remember(supportState) { { supportState.value = true; Unit } }
    val onRecoveryOpen = remember(recoveryState) { { recoveryState.value = true; Unit } }
    val onSettingsClose = remember(settingsState) { { settingsState.value = false; Unit } }
    // Closes settings and opens the saved list in one callback. savedListLayer stays hidden while
    // settings are open, so settings must close for the list to become visible.
    val onSettingsToSheet = remember(settingsState, savedListState) {
        {
            settingsState.value = false
            savedListState.value = true
            Unit
        }
    }
    // With AppRoot's arguments, both the native and the festival close callbacks end by setting
    // settingsOpen to false.
    SettingsScreen(
        feed = feedState,
        isFlag = spanish,
        today = day,
        onFlagToggle = onFlagToggle,
        onRefreshFeed = onRefresh,
        onAbout = onAboutOpen,
        onSupport = onSupportOpen,
        onCloseNative = onSettingsClose,
        onCloseFestival = onClose,
        onShowFestival = onSettingsToSheet,
        onHiddenAndMuted = onRecoveryOpen,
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
    spanishState: MutableState<Boolean>,
    instantState: MutableState<Instant>,
    scope: AnimatedVisibilityScope,
) {
    // With AppRoot's arguments (sheetVisible true, keepOpen false), the About layer is hidden only
    // while the Support sheet is open above it. A true keepOpen would also hide it.
    feedState?.let { feed ->
        Layer(!sheetVisible || supportState.value || keepOpen) {
            aboutSheetContent(feed, aboutState, spanishState, instantState)
        }
    }
}

// The About data sheet
@Composable
private fun aboutSheetContent(
    feedState: FeedState,
    aboutState: MutableState<Boolean>,
    spanishState: MutableState<Boolean>,
    instantState: MutableState<Instant>,
) {
    val spanish by spanishState
    val instant by instantState
    // Dismissing clears the About flag, and AppRoot's AnimatedVisibility then takes the sheet out.
    val onDismiss = remember(aboutState) { { aboutState.value = false; Unit } }
    AboutDataSheet(feedState, spanish, instant, onDismiss)
}

// The Support sheet layer.
@Composable
private fun supportVisibleContent(
    forceShow: Boolean,
    supportState: MutableState<Boolean>,
    spanishState: MutableState<Boolean>,
    scope: AnimatedVisibilityScope,
) {
    // With AppRoot's arguments (forceShow false), the Support content is visible exactly while
    // supportOpen is true.
    Layer(!supportState.value || forceShow) { supportSheetContent(supportState, spanishState) }
}

// The Support sheet content
@Composable
private fun supportSheetContent(supportState: MutableState<Boolean>, spanishState: MutableState<Boolean>) {
    val spanish by spanishState
    // Dismissing clears the Support flag, which also uncovers the About layer if that is open.
    val onDismiss = remember(supportState) { { supportState.value = false; Unit } }
    SupportSheet(spanish, onDismiss)
}

// The event detail screen with its callbacks.
@Composable
private fun eventDetailContent(
    event: Event,
    feed: ManagedFeed?,
    events: SavedEvents,
    date: LocalDate,
    selectedDay: MutableState<String?>,
    spanishState: MutableState<Boolean>,
    preferences: SharedPreferences,
    openEventId: MutableState<String?>,
    follow: YouFollow,
    bottomObstruction: Dp,
    instantState: MutableState<Instant>,
    approximateIds: Set<String>,
    tabState: MutableState<AppTab>,
    mapScreenState: MapScreenState,
    mapRiseState: MapRiseState,
    searchQuery: MutableState<String?>,
    category: MutableState<String?>,
    shownDay: MutableState<String?>,
    allUpcoming: MutableState<Boolean>,
    listState: LazyListState,
    savedRevision: MutableIntState,
    followState: MutableState<FollowExplanationRequest?>,
    muteState: MutableState<MuteRequest?>,
) {
    // The day the detail was opened for. It may be null when the event was opened without a day,
    // for example from the search.
    val dayText = selectedDay.value
    val spanish by spanishState
    val instant by instantState
    // Whether this event is saved — tied to the specific date shown
    val isSaved = feed?.let {
        // With no day chosen, the day that SavedEvents.saveDay picks for the event at the current
        // instant is used instead. The same fallback is used when toggling, so the saved mark and
        // the toggle refer to the same occurrence. Without a feed the event counts as not saved.
        events.contains(
            event,
            selectedDay.value ?: SavedEvents.saveDay(event, null, now = instantState.value),
            it,
            now = instantState.value,
        )
    } ?: false
    // Label for another saved occurrence of this event, if any
    val seriesLabel = feed?.let {
        // Finds another saved day of the same event, apart from the one shown, and turns it into a
        // localized label. The label is null when there is none or when there is no feed.
        events.otherSavedDay(
            event,
            selectedDay.value ?: SavedEvents.saveDay(event, null, now = instantState.value),
            it,
        )?.let { day -> YouText.savedSeries(LocalDate.parse(day), spanish) }
    }

    // The selected day if the event runs on it, otherwise the next day it runs.
    val matchDay = selectedDay.value?.takeIf { event.matchesDay(it, now = instantState.value) }
        ?: event.nextMatchingDay(date, 366L, now = instantState.value)
    // When no matching day is found, the show-on-map callback is null rather than a lambda that
    // does nothing.
    val onDayTap = matchDay?.let { day ->
        remember(
            tabState,
            mapScreenState,
            mapRiseState,
            searchQuery,
            openEventId,
            selectedDay,
            category,
            shownDay,
            day,
            allUpcoming,
            listState,
            event,
        ) { { openEventFromList(day, listState, mapRiseState, mapScreenState, event, tabState, searchQuery, openEventId, selectedDay, category, shownDay, allUpcoming) } }
    }

    // instantState and savedRevision are passed as state objects rather than values. The callback
    // therefore reads the current instant when it runs, and the changing instant is not a remember
    // key.
    val onShown = remember(feed, events, event, selectedDay) {
        { toggleSavedEvent(event, selectedDay, instantState, feed, events, savedRevision) }
    }
    // The language toggle is rebuilt only when the preferences or the language holder changes.
    val onFlagToggle = remember(spanishState, preferences) { SetLanguageRef3(preferences, spanishState) }
    // Clearing the open id makes AppRoot find no detail event, which removes this screen and the
    // undo bar.
    val onClearDay = remember(openEventId) { { openEventId.value = null; Unit } }
    // Follow from the event detail
    val onFollow = remember(event, selectedDay) {
        { followSubject: FollowSubject -> onFollowSubjectPicked(event, selectedDay, followState, followSubject) }
    }
    // Mute request from the event detail
    val onMute = remember { { request: MuteRequest -> muteState.value = request } }

    // Whether the event is marked approximate comes from the id set that AppRoot computes off the
    // main thread. That set is empty until the computation finishes.
    EventDetailsScreen(
        event = event,
        day = dayText,
        spanish = spanish,
        now = instant,
        saved = isSaved,
        approximate = event.id in approximateIds,
        onToggleSave = onShown,
        onLanguage = onFlagToggle,
        onClose = onClearDay,
        follow = follow,
        feed = feed,
        onFollowExplain = onFollow,
        onMuteRequest = onMute,
        onShowOnMap = onDayTap,
        savedSeries = seriesLabel,
        bottomObstruction = bottomObstruction,
    )
}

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

/**
 * Builds a follow request from the event, the day currently shown for it and the chosen subject. A
 * non-null request makes AppRoot compose FollowExtrasContent and counts as an open sheet.
 */
private fun onFollowSubjectPicked(
    event: Event,
    saved: MutableState<String?>,
    requestState: MutableState<FollowExplanationRequest?>,
    subject: FollowSubject,
) {
    setFollowExplanationRequest(requestState, FollowExplanationRequest(event, readFocusedEventKey(saved), subject))
}

private fun openEventFromList(
    key: String,
    listState: LazyListState,
    rise: MapRiseState,
    map: MapScreenState,
    event: Event,
    tab: MutableState<AppTab>,
    searchQuery: MutableState<String?>,
    openEventId: MutableState<String?>,
    openEventDay: MutableState<String?>,
    category: MutableState<String?>,
    shownDay: MutableState<String?>,
    allUpcoming: MutableState<Boolean>,
) {
    // selectTab receives searchQuery too, so the clears below run after it to overwrite whatever it
    // set, leaving only the requested event focused.
    selectTab(map, rise, tab, searchQuery, AppTab.EVENTS)
    // This clears the search query, which closes the search overlay.
    setMapFocus(searchQuery, null)
    // Closing the detail screen and clearing its day leaves the map and the list in view.
    setDetailKey(openEventId, null)
    setSheetKey(openEventDay, null)
    // Clearing the category leaves no category filter on the list, so the list can show the
    // requested event.
    setFilter(category, null)
    // The event's day becomes the shown day, and all-upcoming goes off, so the list shows only
    // that day.
    setFocusedEventKey(shownDay, key)
    setListPinned(allUpcoming, false)
    listState.requestScrollToItem(0)
    // selectTab snaps the sheet down only when the tab changes. Snapping it again here covers the
    // case where the events tab was already selected.
    rise.snapTo(0f)
    // The map is reset with openFresh first, and the event request for that day follows it.
    map.openFresh()
    map.requestEvent(event.id, key)
}

/**
 * Toggles the occurrence shown in the detail screen. With no day chosen, it uses the same saveDay
 * fallback as the saved mark, read at the current instant.
 */
private fun toggleSavedEvent(
    event: Event,
    saved: MutableState<String?>,
    savedStamp: MutableState<Instant>,
    feed: ManagedFeed?,
    savedEvents: SavedEvents,
    savedCount: MutableIntState,
) {
    val savedKey = readFocusedEventKey(saved)
    toggleSavedOccurrence(feed, savedEvents, savedStamp, savedCount, event, savedKey ?: SavedEvents.saveDay(event, null, readInstant(savedStamp)))
}

/**
 * Shows the mute action sheet for a pending request. Closing it clears the request, and AppRoot
 * then stops composing the sheet. AppRoot passes the language flag as the open parameter, so it
 * reaches the sheet's fourth argument.
 */
@Composable
private fun MuteSheetContent(
    follow: YouFollow,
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

/**
 * Shows the follow extras sheet for a pending request. The open holder is passed on as the spanish
 * argument. Closing it clears the request, which removes the sheet.
 */
@Composable
private fun FollowExtrasContent(
    follow: YouFollow,
    request: FollowExplanationRequest,
    open: MutableState<Boolean>,
    followExplanation: MutableState<FollowExplanationRequest?>,
) {
    FollowExtrasSheet(
        follow = follow,
        subject = request.subject,
        event = request.event,
        spanish = readSheetOpen(open),
        onClose = { setFollowExplanationRequest(followExplanation, null) },
    )
}

// Returns the given value, or the last non-null value seen when it is null.
@Composable
private fun <T> rememberLastNonNull(value: T?): T? {
    // The holder is kept across recompositions by remember, so the last value outlives the call in
    // which it was seen.
    val lastValue = remember { LastValue<T>() }
    // SideEffect runs only after a composition has been applied, so the stored value updates once
    // that composition commits. Within the same composition the argument itself is returned. For
    // example, inputs a and then null return a both times.
    SideEffect {
        if (value != null) lastValue.value = value
    }
    return value ?: lastValue.value
}

/**
 * Wraps content in a full-size box that fgHiddenWhenCovered hides while it is covered. The content
 * stays in the composition either way, so its remembered state survives being covered.
 */
@Composable
private fun Layer(
    isCovered: Boolean,
    content: @Composable () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().fgHiddenWhenCovered(isCovered)) {
        content()
    }
}

private fun writeSavedCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writePlanList(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun writePlanCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeOpenKey(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeOpenValue(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeSearch(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeTab(state: MutableState<AppTab>, value: AppTab) {
    state.value = value
}

private fun writeDayFilter(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readList(state: MutableState<List<String>>) = state.value

private fun readInstant(state: MutableState<Instant>) = state.value

private fun readCount(state: MutableIntState) = state.intValue

private fun writeCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readFlagA(state: MutableState<Boolean>) = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>) = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagC(state: MutableState<Boolean>) = state.value

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSheetOpen(state: MutableState<Boolean>) = state.value

private fun readFocusedEventKey(state: MutableState<String?>) = state.value

private fun setListPinned(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeAuthState(state: MutableState<AuthAndroidState?>, value: AuthAndroidState?) {
    state.value = value
}

// Follow access from the auth state's billing access and extras; unwired until the first state arrives.
private fun followAccess(state: AuthAndroidState?): FollowAccessSnapshot {
    // Until the first auth state arrives, follow access reports Unwired.
    if (state == null) return FollowAccessSnapshot.Unwired
    val access = state.billing.access
    // Only failures other than none, CANCELLED and NOT_CONFIGURED count as a failed restore. For
    // example, CANCELLED gives false, and any other failure value gives true.
    val restoreFailed = access.failure !in listOf(null, BillingFailure.CANCELLED, BillingFailure.NOT_CONFIGURED)
    // The snapshot is taken straight away from the current state. AppRoot calls this on every
    // recomposition, so a new auth state produces a new snapshot.
    return EntitlementFollowAccess {
        EntitlementFollowInputs(state.extras, access.resolved, access.hadVerifiedAccess, restoreFailed)
    }.snapshot()
}

// The app: the theme around the root.
@Composable
fun FultonGridApp() {
    // The theme wraps the whole root, so FgTheme values are available to every screen and sheet.
    FgTheme { AppRoot() }
}

// The root: creates the app's stores and screen state, and lays the tab content and the sheets over one another.
@Composable
private fun AppRoot() {
    val context = LocalContext.current
    // The preferences file is opened once and kept by remember. All the stores below read and
    // write this same file.
    val preferences = remember { context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) }
    // The language flag starts from the stored "spanish" value, which is false when missing.
    // setLanguage writes back to the same key.
    val spanish = remember { mutableStateOf(preferences.getBoolean("spanish", false)) }
    val savedEvents = remember { SavedEvents.fromPreferences(preferences) }
    // Follows are read and written by key in the same preferences. Writes use apply(), so they
    // complete in the background.
    val follows = remember {
        FollowStore({ preferences.getString(it, null) }, { key, value -> preferences.edit().putString(key, value).apply() })
    }
    // Mute rules keep their data under MuteRules.STORAGE_KEY. EventVisibility below reads that
    // same key directly.
    val muteRules = remember {
        MuteRules(
            { preferences.getString(MuteRules.STORAGE_KEY, null) },
            { preferences.edit().putString(MuteRules.STORAGE_KEY, it).apply() },
        )
    }
    val marketRepository = remember { MarketRepository(MarketHttpSource(MarketRemoteConfig.established)) }
    val nearMe = rememberNearMe()
    val auth = remember { AuthAndroidRuntime.get(context) }
    // Stays null until the observer delivers the first auth state. followAccess reports Unwired
    // until then.
    val authState = remember { mutableStateOf<AuthAndroidState?>(null) }
    // Keyed on the runtime, so the observer is removed and added again only if a different runtime
    // is returned.
    DisposableEffect(auth) { authObserver(auth, authState) }

    // The minute tick: now moves just after each full minute.
    val now = remember { mutableStateOf(AppClock.now()) }
    // Runs for as long as AppRoot is composed and is cancelled when it leaves. The wait is worked
    // out from the current time on every pass, and the new instant is read again after waiting, so
    // lateness does not add up from one minute to the next.
    LaunchedEffect(Unit) {
        while (true) {
            delay(MinuteTicks.delayMillis(AppClock.now()))
            setInstant(now, AppClock.now())
        }
    }
    val feedState = AppFeed.state
    val feed = feedState?.feed
    // The feed's approximate-location ids, computed off the main thread once per feed.
    val approximateIds by produceState(emptySet<String>(), feed) {
        // Restarts whenever the feed changes and holds an empty set until the new result is ready.
        // A null feed gives an empty set. The work runs on the Default dispatcher, away from the
        // main thread.
        value = feed?.let { withContext(Dispatchers.Default) { ApproximateIdsTask(it)(this) } }.orEmpty()
    }
    // Today is worked out again from the clock on every recomposition. It therefore moves to the
    // next date within a minute of the day boundary.
    val today = fresnoToday(readNow(now))

    val tab = remember { mutableStateOf(AppTab.EVENTS) }
    val mapScreen = rememberMapScreenState()
    val mapRise = remember { MapRiseState() }
    // The rise state's run loop is launched once for each MapRiseState instance.
    LaunchedEffect(mapRise) { mapRise.run() }
    // A null query means the search is closed. The empty string written by onSearch opens it with
    // no text.
    val searchQuery = remember { mutableStateOf<String?>(null) }
    val shownDay = remember { mutableStateOf<String?>(null) }
    val allUpcoming = remember { mutableStateOf(false) }
    val eventsList = rememberLazyListState()
    val youList = rememberLazyListState()
    // Passed down as the plan prompt flag. togglePlan and planOff set it.
    val showsEnded = remember { mutableStateOf(false) }
    // Holds the day keys in the plan, each stored once.
    val planDays = remember { mutableStateOf(emptyList<String>()) }
    val planStrips = remember { PlanStrips() }
    // Increased by togglePlan on every add. It is passed to EventsScreen through PlanOpening
    // together with planAnimated.
    val planEpoch = remember { mutableIntStateOf(0) }
    val planAnimated = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf<String?>(null) }
    // A non-null id opens the detail screen when the feed contains an event with that id.
    val openEventId = remember { mutableStateOf<String?>(null) }
    val openEventDay = remember { mutableStateOf<String?>(null) }
    // Bumped by every change to saved events, so the screens that receive its value recompose.
    val savedRevision = remember { mutableIntStateOf(0) }
    val settingsOpen = remember { mutableStateOf(false) }
    val aboutOpen = remember { mutableStateOf(false) }
    val supportOpen = remember { mutableStateOf(false) }
    val savedListOpen = remember { mutableStateOf(false) }
    val hashtagsOpen = remember { mutableStateOf(false) }
    val recoveryOpen = remember { mutableStateOf(false) }
    // MarketTab writes the opposite of its list's visibility into this holder.
    val marketListVisible = remember { mutableStateOf(false) }
    // Each request opens its sheet while it is non-null, and the sheet clears it on close.
    val muteRequest = remember { mutableStateOf<MuteRequest?>(null) }
    val followRequest = remember { mutableStateOf<FollowExplanationRequest?>(null) }
    val scope = rememberCoroutineScope()

    // Rebuilt on every recomposition, so it always carries the current access snapshot. Its
    // callbacks open the hashtag sheet, start the account activity with the language as an extra,
    // and open the recovery screen.
    val follow = YouFollow(
        follows,
        muteRules,
        followAccess(readAuthState(authState)),
        { writeFlagA(hashtagsOpen, true) },
        { context.startActivity(Intent(context, AuthAccountActivity::class.java).putExtra("spanish", spanish.value)) },
        { writeFlagB(recoveryOpen, true) },
    )
    // Rebuilt when the feed or the mute rules' revision changes. It receives the stored rules text
    // as well. With no feed it is null.
    val visibility = feed?.let {
        remember(it, muteRules.revision) {
            EventVisibility(muteRules.revision, it, preferences.getString(MuteRules.STORAGE_KEY, null))
        }
    }
    // Whole minutes since the epoch: 125 seconds gives 2. Using this as a key rebuilds the index
    // at most once per minute tick, or sooner when the feed or visibility changes.
    val minute = readNow(now).epochSecond / 60
    val index = remember(feed, visibility, minute) {
        // Without a feed, the index is empty.
        feed?.let { buildIndex(it, today, readNow(now), visibility) } ?: DayIndex(emptyList(), emptyMap(), emptyList())
    }
    // savedEvents.revision is read only so that derivedStateOf tracks it, and its value is
    // discarded. The id set is copied each time the derivation reruns.
    val savedIds = remember(savedEvents) { derivedStateOf { savedEvents.revision; savedEvents.ids.toSet() } }
    // The shown day, or today's ISO key when none is shown.
    val dayKey = shownDay.value ?: today.toString()
    // Rebuilt on every recomposition, so onChooseDate always sees the current today and shown day.
    val actions = SectionMenuActions(
        onSearch = { writeSearch(searchQuery, "") },
        onChooseDate = { chooseDate(today, context, shownDay.value, eventsList, planDays, allUpcoming, shownDay) },
        onAllUpcoming = { writeExpanded(allUpcoming, true) },
        onAboutData = { aboutOpen.value = true },
    )
    // An id that is not in the current feed gives no detail screen, even though the id stays set.
    val detailEvent = openEventId.value?.let { id -> feed?.events?.firstOrNull { it.id == id } }
    // True while any sheet or detail is open. It hides the root content and is part of the
    // showPlans value passed below.
    val sheetOpen = detailEvent != null || savedListOpen.value || hashtagsOpen.value || recoveryOpen.value ||
        aboutOpen.value || supportOpen.value || muteRequest.value != null || followRequest.value != null

    // Children are drawn in order, later ones on top: the content, the detail, the saved list,
    // hashtags, settings, recovery, About, Support, mute, follow extras, and the consent sheet
    // last.
    Box(modifier = Modifier.fillMaxSize()) {
        // With these arguments, showPlans is true while settings, any sheet or the search is open.
        AppRootContent(
            settingsOpen.value,
            sheetOpen,
            spanish,
            preferences,
            settingsOpen,
            tab,
            mapScreen,
            mapRise,
            searchQuery,
            shownDay,
            allUpcoming,
            eventsList,
            0.dp,
            searchQuery.value != null,
            AppFeed.failed,
            feedState,
            feed,
            index,
            today,
            dayKey,
            savedIds.value,
            nearMe,
            actions,
            showsEnded,
            planDays,
            planStrips,
            scope,
            category,
            planEpoch,
            planAnimated,
            openEventId,
            openEventDay,
            settingsOpen.value || sheetOpen || searchQuery.value != null,
            visibility,
            savedEvents,
            youList,
            savedListOpen,
            follow,
            null,
            marketRepository,
            now,
            marketListVisible,
            savedRevision,
        )
        // The undo bar sits at the bottom over the detail screen. Its trailing lambda bumps the
        // saved revision.
        if (detailEvent != null) {
            eventDetailContent(
                detailEvent, feed, savedEvents, today, openEventDay, spanish, preferences, openEventId, follow, 0.dp, now,
                approximateIds, tab, mapScreen, mapRise, searchQuery, category, shownDay, allUpcoming, eventsList, savedRevision,
                followRequest, muteRequest,
            )
            // The undo offered after unsaving from the details.
            SavedUndoBar(
                savedEvents,
                savedRevision.intValue,
                spanish.value,
                remember(savedEvents) { ToggleSavedRef2(savedEvents, savedRevision) },
                Modifier.align(Alignment.BottomCenter),
            ) { savedRevision.intValue += 1 }
        }
        if (feedState != null) {
            // AnimatedVisibility animates the saved list in and out as savedListOpen changes.
            AnimatedVisibility(savedListOpen.value) {
                savedListLayer(
                    feed, true, detailEvent != null, false, false, false, false, false, settingsOpen, 0.dp, feedState,
                    savedEvents, nearMe, openEventId, openEventDay, savedListOpen, follow, null, savedRevision, spanish, now,
                )
            }
        }
        // Composed only while its flag is set, and only once a feed exists.
        if (feed != null && hashtagsOpen.value) followHashtagContent(follows, feed, hashtagsOpen, spanish)
        // Settings animate in and out with settingsOpen. Their close action clears the same flag.
        AnimatedVisibility(settingsOpen.value) {
            feedOverlayLayer(
                feedState, true, aboutOpen.value, recoveryOpen.value, supportOpen, spanish, preferences, aboutOpen,
                settingsOpen, { settingsOpen.value = false }, savedListOpen, now, recoveryOpen,
            )
        }
        // Above settings, so the settings row opens it over the page its back returns to.
        if (feed != null && recoveryOpen.value) {
            // The back action is given only while settings are open under the recovery screen.
            // Otherwise it is null.
            muteRecoveryContent(follow, feed, recoveryOpen, spanish, now, if (settingsOpen.value) ({ recoveryOpen.value = false }) else null)
        }
        // The About and Support layers come after settings, so they are drawn over it. Support
        // comes last and so also covers About.
        AnimatedVisibility(aboutOpen.value) {
            aboutVisibleContent(feedState, true, false, supportOpen, aboutOpen, spanish, now, this)
        }
        AnimatedVisibility(supportOpen.value) {
            supportVisibleContent(false, supportOpen, spanish, this)
        }
        if (feed != null) {
            // The mute sheet needs the loaded feed. The language holder is passed in the position
            // of the open parameter.
            muteRequest.value?.let { MuteSheetContent(follow, it, now, muteRequest, spanish, feed) }
        }
        followRequest.value?.let { FollowExtrasContent(follow, it, spanish, followRequest) }
        // Always composed and drawn last, so it appears above every other layer.
        NearMeConsentSheet(nearMe, spanish.value)
    }
}

// The app's preferences file.
private const val PREFERENCES = "fulton-grid"
