/*
 * Builds the events screen. It takes the events for one day, or for all upcoming days, from a
 * DayIndex or the feed, then filters them by category and near-me. It shows a date strip and a
 * category row above a box that holds either a scrolling list or a map pane. Both layers carry
 * their own section header and tool row. Toggling the map changes mapState and mapRise and sets a
 * saveable focus flag, which the tool row in the layer now showing consumes. The list fades out,
 * and the map slides in and out on the same 300 ms tween, so the two transitions stay in step.
 */
package com.ixlevo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Shared 300 ms ease-out curve (control points 0,0 and 0.58,1). The list fade and the map slide
 * both use it, so they start and end together.
 */
internal fun <T> mapRiseTween(): TweenSpec<T> =
    tween(durationMillis = 300, easing = CubicBezierEasing(0f, 0f, 0.58f, 1f))

/**
 * Shows content instantly, with no enter transition, but fades it to zero alpha on exit. When the
 * map closes, the list is back at once, while opening the map still fades the list away.
 */
@Composable
private fun FadeOutOnly(
    visible: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = EnterTransition.None,
        exit = fadeOut(mapRiseTween(), targetAlpha = 0f),
        content = { content() },
    )
}

/**
 * Returns the minutes since local midnight in fresnoZone, ignoring seconds. For example, 14:05
 * local gives 14 * 60 + 5 = 845.
 */
internal fun fresnoMinuteOfDay(now: Instant): Int {
    val t = now.atZone(fresnoZone)
    return t.hour * 60 + t.minute
}

/**
 * Picks the plan button variant from two things: how many days dayKey lies after today, and
 * whether dayKey is in planDays.
 */
internal fun planButtonState(
    dayKey: String,
    today: LocalDate,
    allUpcoming: Boolean,
    planDays: Set<String>,
): PlanButtonState {
    val todayKey = today.toString()
    // The string comparison follows date order because LocalDate.toString produces ISO
    // year-month-day text. Past days and the all-upcoming view get HIDDEN.
    if (allUpcoming || dayKey < todayKey) return PlanButtonState.HIDDEN
    val on = dayKey in planDays
    // An unparseable dayKey counts as 0 days and shows the tonight variants. A key one day after
    // today gives ON_TOMORROW or OFF_TOMORROW. Two or more days ahead falls to the _DAY variants.
    return when (runCatching { ChronoUnit.DAYS.between(today, LocalDate.parse(dayKey)) }
        .getOrDefault(0L)) {
        0L -> if (on) PlanButtonState.ON_TONIGHT else PlanButtonState.OFF_TONIGHT
        1L -> if (on) PlanButtonState.ON_TOMORROW else PlanButtonState.OFF_TOMORROW
        else -> if (on) PlanButtonState.ON_DAY else PlanButtonState.OFF_DAY
    }
}

@Composable
internal fun EventsScreen(
    state: FeedState,
    feed: ManagedFeed,
    index: DayIndex?,
    today: LocalDate,
    now: Instant,
    dayKey: String,
    allUpcoming: Boolean,
    category: String?,
    spanish: Boolean,
    savedIds: Set<String>,
    nearMe: NearMeHandle,
    mapState: MapScreenState,
    mapRise: MapRiseState,
    listState: LazyListState,
    planDays: Set<String>,
    showsEnded: Boolean,
    menu: SectionMenuActions,
    onShowEnded: () -> Unit,
    onPickDay: (LocalDate) -> Unit,
    onToday: () -> Unit,
    onCategory: (Category?) -> Unit,
    onTogglePlan: () -> Unit,
    onOpen: (String, String) -> Unit,
    covered: Boolean,
    planOpening: PlanOpening,
    visibility: EventVisibility? = null,
    planStrips: PlanStrips,
) {
    // Same ISO form as the day keys, so equality and ordering against dayKey hold.
    val todayKey = today.toString()
    val selected = category?.let(Category::of)

    // Pairs each event with the day key it is listed under, so the all-upcoming list can span
    // several days. With no index, the list is empty and the arranging text shows instead.
    val base: List<Pair<String, Event>> = when {
        index == null -> emptyList()
        // Only today's entries are rechecked against now. Those that no longer match today are
        // dropped, and later days are kept as indexed.
        allUpcoming -> index.upcoming.filterNot { (k, e) -> k == todayKey && !e.matchesDay(k, now) }
        else -> (
            index.byDay[dayKey]
                ?: feed.events.filter {
                    // This feed scan runs only when index.byDay has no list for dayKey. A null
                    // visibility lets every event that matches the day through.
                    it.matchesDay(dayKey, now) && (visibility?.allows(it, dayKey, now) ?: true)
                }
            ).filterNot { dayKey == todayKey && !it.matchesDay(dayKey, now) }
            .map { dayKey to it }
    }
    // Compares the event's category id with the raw category string. A null category keeps every
    // row.
    val filtered = base.filter { category == null || it.second.category.id == category }
    // The selector hands nearMe the Event of each pair. The result wraps the rows together with
    // the near-me filtering state.
    val nearRows = nearMe.rows(filtered) { it.second }
    val isToday = !allUpcoming && dayKey == todayKey
    // The timebox groups are rebuilt only when the rows, now, the language or isToday change. On
    // any day other than today they stay empty.
    val planTimebox = remember(nearRows.rows, now, spanish, isToday) {
        if (isToday) TodayRail.groups(nearRows.rows.map { it.second }, now, spanish) else emptyList()
    }
    // Category counts follow the near-me filter only while the list is showing.
    val mapBase = if (mapState.open) {
        // Map open: chip counts use every base row.
        base
    } else {
        // Map closed: base rows still pass through near-me, and those marked farther are dropped.
        // The category filter is never applied, so each chip counts its own category, not just the
        // selected one.
        nearMe.rows(base) { it.second }.let { all -> all.rows.filterNot(all::isFarther) }
    }
    // Lists only categories with at least one row, in Category.entries order.
    val counts = Category.entries.mapNotNull { cat ->
        val n = mapBase.count { it.second.category == cat }
        if (n > 0) CategoryCount(cat, n) else null
    }
    // The title shows the near count only while near-me filters the list. Otherwise it shows the
    // category-filtered size.
    val labelCount = if (nearRows.filtering && !mapState.open) nearRows.nearCount else filtered.size

    val mapButtonLabel = if (nearRows.filtering) NearMeText.buttonOn(spanish) else null
    val section = sectionTitle(
        dayKey, today, allUpcoming, selected, labelCount, base.size,
        mapButtonLabel, mapState.open, spanish
    )
    // The title also receives base.size, the unfiltered total, alongside the shown count.
    val planState = planButtonState(dayKey, today, allUpcoming, planDays)
    // True for every ON_* variant.
    val planOpen = planState.isOn
    // Survives configuration changes. After a map toggle it is set so the tool row in the layer
    // now showing requests focus, and onFocusRequested clears it again.
    val mapFocus = rememberSaveable { mutableStateOf(false) }
    // At accessibility size, plan lanes give way to the ordinary rows, which get planNow instead.
    val accessibilitySize = fgAccessibilitySize()
    // Plan lanes need the plan on, standard text size and at least one row. Otherwise the list
    // falls back to eventRows.
    val planMode = planOpen && !accessibilitySize && nearRows.rows.isNotEmpty()
    // Does nothing while the map is open. It scrolls the list to the top first, so the list
    // reappears there when the map later closes.
    val openMapFresh = {
        if (!mapState.open) {
            listState.requestScrollToItem(0, 0)
            mapState.openFresh()
            mapFocus.value = true
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The date strip and category row appear only once an index exists. Reselecting the
        // current date opens the map fresh.
        index?.let {
            DateStrip(
                days = it.days,
                today = today,
                selected = if (allUpcoming) null else runCatching {
                    LocalDate.parse(dayKey)
                }.getOrNull(),
                spanish = spanish,
                onSelect = onPickDay,
                onToday = onToday,
                onReselect = openMapFresh,
                rise = mapRise,
            )
            // The total chip uses the same mapBase rows as the per-category counts, so they agree.
            CategoryRow(
                counts = counts,
                total = mapBase.size,
                selected = selected,
                spanish = spanish,
                onSelect = onCategory,
                rise = mapRise,
            )
        }
        // Stacks the list and map layers in one cell. Clipping keeps the sliding map from drawing
        // over the strips above.
        Box(
            Modifier.weight(1f).fillMaxWidth().clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Removes the list after it fades out while the map is open.
            FadeOutOnly(!mapState.open, Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().testTag("discovery-scroll")
                        .fgHiddenWhenCovered(mapState.open),
                    state = listState,
                    contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 110.dp),
                ) {
                    // Fixed keys keep the header and gap items stable as rows change below them.
                    item(key = "section") {
                        Column {
                            SectionHeader(
                                title = section,
                                spanish = spanish,
                                actions = menu,
                            )
                            Spacer(Modifier.height(8.dp))
                            // The list's copy of the tool row. It asks for focus only while the
                            // map is closed.
                            ToolRow(
                                mapOpen = false,
                                plan = planState,
                                nearMe = nearMe,
                                spanish = spanish,
                                onToggleMap = {
                                    if (mapState.open) {
                                        // Closing lowers mapRise with closing set and flags focus
                                        // for the list's tool row.
                                        mapState.close()
                                        mapRise.lower(closing = true)
                                        mapFocus.value = true
                                    } else {
                                        openMapFresh()
                                    }
                                },
                                onTogglePlan = onTogglePlan,
                                requestFocus = mapFocus.value && !mapState.open,
                                onFocusRequested = { mapFocus.value = false },
                            )
                        }
                    }
                    nearMeNotices(nearMe, spanish)
                    statusNotices(state, spanish, now)
                    item(key = "gap-list") { Spacer(Modifier.height(4.dp)) }
                    when {
                        index == null -> item(key = "arranging") {
                            Text(
                                if (spanish) "Ordenando fechas…" else "Arranging dates…",
                                color = FgTheme.palette.muted,
                                style = FgType.body15,
                            )
                        }

                        planMode -> {
                            planLanes(
                                rows = nearRows,
                                dayKey = dayKey,
                                today = today,
                                now = now,
                                spanish = spanish,
                                savedIds = savedIds,
                                nearMe = nearMe,
                                onOpen = onOpen,
                                listState = listState,
                                ctx = planOpening,
                                planStrips = planStrips,
                            )
                        }

                        else -> {
                            // planNow is given only when the plan is on at accessibility size for
                            // today. It is the current minute of day, for example 845 at 14:05.
                            eventRows(
                                rows = nearRows,
                                railGroups = planTimebox,
                                dayKey = dayKey,
                                today = today,
                                allUpcoming = allUpcoming,
                                now = now,
                                spanish = spanish,
                                savedIds = savedIds,
                                nearMe = nearMe,
                                showsEnded = showsEnded,
                                onShowEnded = onShowEnded,
                                onOpen = onOpen,
                                feed = feed,
                                category = selected,
                                onBackToToday = onToday,
                                onClearCategory = { onCategory(null) },
                                planNow = if (
                                    planOpen && accessibilitySize && dayKey == todayKey
                                ) fresnoMinuteOfDay(now) else null,
                            )
                        }
                    }
                    // The end-of-list near-me block waits for the index. Its empty text differs
                    // between the all-upcoming view and a single day.
                    if (index != null) {
                        val text = NearMeText
                        nearMeListEnd(
                            nearMe = nearMe,
                            rows = nearRows,
                            spanish = spanish,
                            emptyCopy = if (allUpcoming) text.emptyUpcoming(spanish)
                            else text.emptyDay(spanish),
                        )
                    }
                }
            } // FadeOutOnly(!mapState.open, fillMaxSize)
            // Created once with the initial open value, so a map already open on first composition
            // shows without sliding in. Each recomposition updates only the target.
            val mapVisibility = remember { MutableTransitionState(mapState.open) }
            mapVisibility.targetState = mapState.open
            val density = LocalDensity.current
            // Header height in pixels. It stays 0 until the open header has been measured.
            val mapHeaderHeight = remember { mutableIntStateOf(0) }
            Column(Modifier.fillMaxSize()) {
                // While the map is open the header sits above it and its height is measured;
                // while the map animates out, a spacer of that height holds the map in place.
                if (mapState.open) {
                    // The measured height includes the top padding, so the spacer below reserves
                    // the full header space.
                    Column(
                        Modifier.fillMaxWidth()
                            .onSizeChanged { mapHeaderHeight.intValue = it.height }
                            .padding(start = 20.dp, top = 12.dp, end = 20.dp)
                    ) {
                        SectionHeader(
                            title = section,
                            spanish = spanish,
                            actions = menu,
                        )
                        Spacer(Modifier.height(8.dp))
                        ToolRow(
                            mapOpen = true,
                            plan = planState,
                            nearMe = nearMe,
                            spanish = spanish,
                            onToggleMap = {
                                if (mapState.open) {
                                    mapState.close()
                                    mapRise.lower(closing = true)
                                    mapFocus.value = true
                                } else {
                                    openMapFresh()
                                }
                            },
                            onTogglePlan = onTogglePlan,
                            requestFocus = mapFocus.value && mapState.open,
                            onFocusRequested = { mapFocus.value = false },
                        )
                    }
                } else if (!(mapVisibility.isIdle && !mapVisibility.currentState)) {
                    // Shown while the map's exit is still running, that is until the transition is
                    // idle and hidden. The stored pixels convert to dp with the current density.
                    Spacer(Modifier.height(with(density) { mapHeaderHeight.intValue.toDp() }))
                }
                // Slides in from its own full height below and leaves the same way, on the shared
                // 300 ms tween.
                AnimatedVisibility(
                    visibleState = mapVisibility,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    enter = slideInVertically(initialOffsetY = { it }, animationSpec = mapRiseTween()),
                    exit = slideOutVertically(targetOffsetY = { it }, animationSpec = mapRiseTween()),
                ) {
                    // Receives the raw category string and the visibility filter rather than the
                    // list's rows, along with now, savedIds and whether it is covered.
                    EventMapPane(
                        state = mapState,
                        feed = feed,
                        dayKey = dayKey,
                        allUpcoming = allUpcoming,
                        category = category,
                        spanish = spanish,
                        now = now,
                        rise = mapRise,
                        savedIds = savedIds,
                        covered = covered,
                        onOpenEvent = onOpen,
                        modifier = Modifier.fillMaxSize(),
                        nearMe = nearMe,
                        visibility = visibility,
                    )
                }
            }
        }
    }
}
