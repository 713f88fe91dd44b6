package com.ixlevo

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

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
    planDay: MutableState<String?>,
    openEventId: MutableState<String?>,
    openEventDay: MutableState<String?>,
    showPlans: Boolean,
    visibility: EventVisibility,
    savedEvents: SavedEvents,
    youListState: LazyListState,
    followPromptOpen: MutableState<Boolean>,
    follow: YouFollow,
    followed: List<String>,
    marketRepository: MarketRepository,
    now: MutableState<Instant>,
    marketCollapsed: MutableState<Boolean>,
    savedRevision: MutableIntState,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FgTheme.palette.background)
            .paperGrain(),
    ) {
        // The whole column, header and tab bar included, is hidden while the menu or a sheet
        // covers it. The outer background and grain stay visible.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .fgHiddenWhenCovered(coveredByMenu || coveredBySheet),
        ) {
            // Each callback is remembered and keyed on the state holders rather than their values.
            // The lambda stays the same instance across recompositions and reads the current
            // values only when it is invoked.
            AppHeader(
                spanish.value,
                remember(spanish, preferences) {
                    { value: Boolean -> setSpanish(preferences, spanish, value) }
                },
                remember(menuOpen) {
                    { menuOpen.value = true }
                },
                remember(tab, mapScreen, mapRise, searchQuery, shownDay, dayPicked, eventsListState) {
                    {
                        // The header's home action gets the events list state and the day
                        // selection holders along with the map and search state.
                        headerHome(eventsListState, mapScreen, mapRise, tab, searchQuery, shownDay, dayPicked)
                    }
                },
                mapRise,
            )
            // weight(1f) gives this area all the height left between the header and the tab bar.
            // The bottom inset is applied as padding here, so both the screens and the search
            // overlay stop above it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = bottomInset),
            ) {
                // The tab content stays composed while the search is open and is only hidden.
                // Closing the search therefore returns to the same screen with its list states
                // intact.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .fgHiddenWhenCovered(searchOpen),
                ) {
                    // Branch order matters: the market tab is checked first, so it still shows
                    // when the events failed to load or the feed has not arrived. A load error
                    // wins over a feed that is present, and the loading text shows only when there
                    // is no error and either feedState or feed is still null.
                    when {
                        tab.value == AppTab.MARKET -> {
                            Column(modifier = Modifier.fillMaxSize()) {
                                NearMeStatusNotice(nearMe, spanish.value)
                                // These two lambdas are remembered without keys, so they keep the
                                // now and marketCollapsed holders from the first composition.
                                // now.value is still read at call time, so the market sees the
                                // latest instant.
                                MarketTab(
                                    repository = marketRepository,
                                    spanish = spanish.value,
                                    nearMe = marketNearMe(nearMe, spanish.value),
                                    modifier = Modifier.weight(1f),
                                    now = remember { { now.value } },
                                    onCollapsedChange = remember {
                                        { collapsed: Boolean -> marketCollapsed.value = collapsed }
                                    },
                                )
                            }
                        }

                        // Text here and below is chosen by the spanish flag, English first and
                        // Spanish second.
                        eventsError -> {
                            Text(
                                text = text(
                                    spanish,
                                    "The events could not be loaded.",
                                    "No se pudieron cargar los eventos.",
                                ),
                                modifier = Modifier.padding(20.dp),
                                color = FgTheme.palette.ink,
                                style = FgType.body15,
                            )
                        }

                        feedState != null && feed != null -> {
                            // Any tab other than MARKET and EVENTS falls through to the You
                            // screen.
                            if (tab.value == AppTab.EVENTS) {
                                // pickedDays is converted to a fresh set on every recomposition of
                                // this branch. The list held in the state is passed through
                                // unchanged to the callbacks below.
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
                                            showTodayPlan(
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
                                            openPlan(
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
                                // The You screen takes its source from the feed state, and its
                                // saved list comes from savedEvents rather than the day index.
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
                                            // YouScreen gets savedRevision.intValue as an
                                            // argument, so bumping it after the removal hands the
                                            // screen a new value and makes it recompose against
                                            // the changed savedEvents. The restore path passes
                                            // savedRevision to restoreSaved for the same purpose.
                                            savedRevision.intValue = savedRevision.intValue + 1
                                        }
                                    },
                                    remember(savedEvents) {
                                        { ids: List<String> -> restoreSaved(savedEvents, savedRevision, ids) }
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
                            Text(
                                text = text(spanish, "Loading events…", "Cargando eventos…"),
                                modifier = Modifier.padding(20.dp),
                                color = FgTheme.palette.ink,
                                style = FgType.body15,
                            )
                        }
                    }
                }

                // The overlay is declared after the content inside the same Box, so it draws on
                // top. It paints the full background and is given fgBlockTouchesBelow so input is
                // meant to stop at the overlay.
                if (searchOpen) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(FgTheme.palette.background)
                            .fgBlockTouchesBelow(),
                    ) {
                        // A null query is shown as empty text. The last callback sets the query
                        // back to null, not to an empty string, so the two states stay distinct.
                        EventSearchScreen(
                            feed,
                            spanish.value,
                            now.value,
                            searchQuery.value ?: "",
                            remember(searchQuery) {
                                { query: String -> searchQuery.value = query }
                            },
                            remember(openEventId, openEventDay) {
                                { id: String, day: String -> open(openEventId, openEventDay, id, day) }
                            },
                            visibility,
                            remember(savedEvents, feed) {
                                { event: Event, day: String -> toggleSaved(savedEvents, feed, now, event, day) }
                            },
                            remember(searchQuery) {
                                { searchQuery.value = null }
                            },
                        )
                    }
                }
            }
            // Tab selection also receives the map and search state, so switching tabs can reset
            // them rather than only changing tab.value.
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
