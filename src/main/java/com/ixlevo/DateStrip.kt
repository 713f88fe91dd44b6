/*
 * Renders a horizontally scrollable strip of day tiles with a pinned pill for today, and sends
 * every touch through one pointer handler. Strip keeps one StripController for the life of the
 * composition. Each recomposition refreshes the controller's callbacks and environment values, and
 * the controller is re-seated whenever the StripGeometry or today changes. DatesLayer and
 * TodayLayer read the controller's base scroll, drawn layout, highlight and press state, mostly
 * during layout and draw, so scrolling does not recompose them. stripGestures sorts each touch
 * into a tap, drag, vertical move, pill swipe or hold and forwards the result to the controller,
 * whose slide state drives SlideBubble.
 */
package com.ixlevo

import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.horizontalScrollAxisRange
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.scrollBy
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign

// ─────────────────────────────────────────────────────────────────────────────
//  DateStrip — a horizontally scrolling strip of day tiles with a sticky
//  "Today" pill. Drag / fling scrolls, a tap selects, a hold arms slide-select.
// ─────────────────────────────────────────────────────────────────────────────

/** How long a still press waits before it counts as a hold. */
private const val HOLD_MS = 350L
/**
 * Kept beside the hold timing as a millisecond threshold.
 */
private const val RESELECT_AFTER_MS = 1500L
/** Pseudo-offset used for the sticky "Today" pill. */
private const val TODAY = Int.MIN_VALUE
/**
 * Control points (0, 0, 0.58, 1) are the standard ease-out curve: quick at first, then slowing
 * into the end value.
 */
private val DayChangeEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/**
 * Generic, so one 160 ms ease-out spec can animate any value type that changes with the day.
 */
internal fun <T> dayChange(): AnimationSpec<T> = tween(160, easing = DayChangeEasing)

// ————————————————————————————————————————————————————————————————————————————————
//  MARK: Public composable
// ────────────────────────────────────────────────────────────────────────────────

@Composable
fun DateStrip(
    days: List<LocalDate>,
    today: LocalDate,
    selected: LocalDate?,
    spanish: Boolean,
    onSelect: (LocalDate) -> Unit,
    onToday: () -> Unit,
    onReselect: () -> Unit,
    rise: MapRiseState,
    modifier: Modifier = Modifier
) {
    // With the accessibility size active, the larger StripMetrics set is used, and the strip
    // height, tile width and pill size all follow from it.
    val accessibility = fgAccessibilitySize()
    val metrics = if (accessibility) StripMetrics.accessibility else StripMetrics.standard

    // The caller's modifier comes first, so its sizing and placement wrap the rise collapse and
    // the inner padding.
    Box(
        modifier = Modifier
            .then(modifier)
            .riseCollapse(rise)
            .padding(horizontal = 20.dp, vertical = 4.dp)
    ) {
        // Strip reads days.first() and days.last(), which throw on an empty list, so an empty list
        // gets a spacer of the same height and the surrounding layout keeps its size.
        if (days.isEmpty()) {
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(metrics.height.dp)
            )
        } else {
            Strip(days, today, selected, spanish, onSelect, onToday, onReselect, metrics)
        }
    }
}

@Composable
private fun Strip(
    days: List<LocalDate>,
    today: LocalDate,
    selected: LocalDate?,
    spanish: Boolean,
    onSelect: (LocalDate) -> Unit,
    onToday: () -> Unit,
    onReselect: () -> Unit,
    metrics: StripMetrics
) {
    val coroutineScope = rememberCoroutineScope()
    // Remembered once, so scroll position and gesture state survive recomposition; the assignments
    // that follow push fresh lambdas and environment values into it on every pass, so it never
    // calls stale callbacks.
    val c = remember { StripController(coroutineScope) }
    val density = LocalDensity.current
    val lctx = LocalContext.current
    c.today = today
    c.onSelect = onSelect
    c.onToday = onToday
    c.onReselect = onReselect
    // Spline-based decay depends on density, so it is fetched again here rather than captured once
    // inside the remembered controller.
    c.decayPx = rememberSplineBasedDecay()
    c.densityPx = density.density
    val haptic = LocalHapticFeedback.current
    c.haptic = haptic
    c.reduceMotion = fgReduceMotion()
    // The system service is looked up once per Context, not on every recomposition.
    val manager = remember(lctx) { lctx.getSystemService(AccessibilityManager::class.java) }
    c.accessibility = manager

    // Signed day distance from today to the selection: a selection three days before today gives
    // -3, today gives 0, and no selection gives null.
    val span = selected?.let { ChronoUnit.DAYS.between(today, it).toInt() }
    c.selectedOffset = span

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.height.dp)
            .testTag("date-ticker")
            .semantics {
                isTraversalGroup = true
                // Scroll position is reported relative to the left rest limit. With minRest -200,
                // maxRest 800 and base 100, the value is 300 of a maximum 1000. Both read 0 until
                // the controller has a geometry.
                horizontalScrollAxisRange = ScrollAxisRange(
                    value = {
                        c.geometry?.let { g -> c.base - g.minRest } ?: 0f
                    },
                    maxValue = {
                        c.geometry?.let { g -> g.maxRest - g.minRest } ?: 0f
                    }
                )
                // Accessibility scroll amounts arrive in pixels, and the controller works in dp,
                // so they are divided by density first.
                scrollBy(action = { dx, _ -> c.accessibilityScroll(dx / density.density) })
            }
            .pointerInput(c) { stripGestures(c) }
    ) {
        // Clamping puts offset 0 inside the range even if every day lies on one side of today:
        // days from +3 to +9 give first 0 and last 9.
        val first = ChronoUnit.DAYS.between(today, days.first()).toInt().coerceAtMost(0)
        val last = ChronoUnit.DAYS.between(today, days.last()).toInt().coerceAtLeast(0)

        // maxWidth.value is in dp, so the geometry stays in dp throughout; it is rebuilt only when
        // metrics, bounds or width change.
        val geo = remember(metrics, first, last, maxWidth) {
            StripGeometry(metrics, first, last, maxWidth.value)
        }
        // Re-seat the controller when the geometry or today changes.
        remember(geo, today) {
            // This runs during composition, before the layers below read the controller, so they
            // never see the old geometry; the true only gives remember a value to hold.
            c.reset(geo, span)
            true
        }

        // Keep the controller's selection in sync after each composition.
        SideEffect {
            // This runs after every committed composition, so smaller selection changes reach the
            // controller without a full reset.
            c.sync(span)
        }

        // Order sets stacking: tiles at the bottom, the pill above them, and the bubble only while
        // a slide is active.
        DatesLayer(c, geo, today, spanish)
        TodayLayer(c, geo, today, span, spanish)
        if (c.slideActive) SlideBubble(c, today, spanish)
    }
}

// ————————————————————————————————————————————————————————————————————————————————
//  Ticker layer — composes only the tiles in the current range.
// ────────────────────────────────────────────────────────────────────────────────

@Composable
private fun DatesLayer(c: StripController, geo: StripGeometry, today: LocalDate, spanish: Boolean) {
    // derivedStateOf recomposes this layer only when the set of composed offsets changes, not on
    // every base change while scrolling. Measure and draw read c.base directly instead.
    val range by remember(c, geo) { derivedStateOf { geo.composedRange(c.base) } }
    val pinned = c.highlighted

    val metrics = geo.metrics
    Layout(
        content = {
            for (offset in range) {
                // Offset 0 is never composed as a tile, because today is shown by the pill in
                // TodayLayer.
                if (offset != 0) {
                    // Keying by offset keeps each tile's composition tied to its day as the range
                    // slides.
                    key(offset) {
                        DayTile(c, geo, offset, today.plusDays(offset.toLong()), spanish,
                            pinned == offset, c.selectedOffset == offset)
                    }
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.height.dp)
            .drawWithContent {
                // Draw the tiles once per visible run, clipped to that run.
                val runs = c.drawnLayout(geo).visibleRanges(geo.viewport)
                for (run in runs) {
                    val left = run.start.dp.toPx()
                    val right = run.endInclusive.dp.toPx()
                    clipRect(left, 0f, right, size.height) {
                        this@drawWithContent.drawContent()
                    }
                }
            },
        measurePolicy = MeasurePolicy { measurables, constraints ->
            // Every tile is measured with a fixed tile × height.
            val tile = Constraints.fixed(
                (metrics.tile * density).roundToInt(),
                (metrics.height * density).roundToInt()
            )
            // The cast relies on every child being a DayTile, which tags itself with
            // layoutId(offset).
            val tiles = measurables.map { it.measure(tile) to it.layoutId as Int }
            // The layer takes the full incoming size. c.base is read in the placement block, so a
            // scroll change re-places the tiles without measuring them again.
            layout(constraints.maxWidth, constraints.maxHeight) {
                val base = c.base
                for ((tileMeasure, offset) in tiles) {
                    // geo.x gives the tile's left edge in dp for the current base, and it is
                    // scaled to pixels here.
                    tileMeasure.place((geo.x(offset, base) * density).roundToInt(), 0)
                }
            }
        }
    )
}

@Composable
private fun DayTile(
    c: StripController,
    geo: StripGeometry,
    offset: Int,
    date: LocalDate,
    spanish: Boolean,
    pinned: Boolean,
    isSelected: Boolean
) {
    val p = FgTheme.palette
    val metrics = geo.metrics
    // Only tiles the current layout admits expose their semantics.
    val admitted by remember(c, geo, offset) {
        // Admission depends on base and the drawn layout, so derivedStateOf recomposes the tile
        // only when its admission flips.
        derivedStateOf { geo.admits(offset, c.base, c.drawnLayout(geo)) }
    }
    // Negative offsets are days before today.
    val isPast = offset < 0

    // Highlighted tiles take the accent; past days are muted.
    val fill = if (pinned) p.accent else p.controlSurface
    val tone = if (pinned) p.onAccent else if (isPast) p.muted else p.ink
    val stroke = if (pinned) p.accent else p.rule

    // The spoken label is the full day name rather than the short weekday the tile shows.
    val accessibilityDate = HeaderText.fullDay(date, spanish)

    Box(
        modifier = Modifier
            .layoutId(offset)
            .size(metrics.tile.dp, metrics.height.dp)
            .graphicsLayer {
                // pressed is read inside the layer block, so pressing changes only the layer's
                // alpha and does not recompose the tile.
                alpha = if (c.pressed != null && c.pressed == offset) 0.7f else 1f
            }
            .background(fill)
            .fgStroke(RectangleShape, stroke, 1.dp, FgStroke.InsideHalf)
            .clipToBounds()
            .testTag(FgTags.day(offset))
            .then(
                if (admitted)
                    Modifier.clearAndSetSemantics {
                        contentDescription = accessibilityDate
                        selected = isSelected
                        role = Role.Button
                        // An accessibility click goes through the same tap path as a finger tap
                        // and reports the action as handled.
                        onClick { c.tap(offset); true }
                    }
                else Modifier.clearAndSetSemantics {}
            )
    ) {
        val weekday = FgType.weekday10
        val number = FgType.dateNumber
        // The labels are shifted with a layer translationX. labelShift takes the label width in dp
        // and returns dp, so the result is scaled back to pixels and the shift moves with scroll
        // without remeasuring.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    layout(placeable.width, placeable.height) {
                        placeable.placeWithLayer(0, 0) {
                            translationX = c.labelShift(geo, offset, placeable.width / density) * density
                        }
                    }
                },
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Both labels stay on one line and shrink in steps down to 60% of their font size when
            // the tile is too narrow.
            BasicText(
                HeaderText.weekdayShort(date, spanish),
                style = weekday.copy(color = tone),
                maxLines = 1, softWrap = false,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = weekday.fontSize * 0.6f, maxFontSize = weekday.fontSize
                )
            )
            BasicText(
                date.dayOfMonth.toString(),
                style = number.copy(color = tone),
                maxLines = 1, softWrap = false,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = number.fontSize * 0.6f, maxFontSize = number.fontSize
                )
            )
        }
    }
}

// ————————————————————————————————————————————————————————————————————————————————
//  Sticky "Today" pill with its trailing bar stack.
// ────────────────────────────────────────────────────────────────────────────────

@Composable
private fun TodayLayer(
    c: StripController, geo: StripGeometry, today: LocalDate, selectedOffset: Int?, spanish: Boolean
) {
    val p = FgTheme.palette
    val metrics = geo.metrics
    // Offset 0 stands for today in the controller's highlight.
    val highlightedToday = c.highlighted == 0
    // Fifty percent corners turn the pill and the bars into capsules.
    val corner = RoundedCornerShape(50)
    val accessibilityToday = HeaderText.backToToday(today, selectedOffset, spanish)
    val label = FgType.label14Bold

    Row(
        modifier = Modifier
            .offset {
                // todayX is read in the offset lambda, so the pill follows scroll during
                // placement. dy centres it vertically: a height of 64 and a pill height of 36 give
                // 14 dp.
                val dx = (c.drawnLayout(geo).todayX * density).roundToInt()
                val dy = (((metrics.height - metrics.todayHeight) / 2f) * density).roundToInt()
                IntOffset(dx, dy)
            }
            .graphicsLayer { alpha = if (c.pressed == TODAY) 0.7f else 1f }
            .testTag("day-today")
            .clearAndSetSemantics {
                contentDescription = accessibilityToday
                selected = selectedOffset == 0
                role = Role.Button
                // A negative index inside the traversal group set on the strip makes screen
                // readers visit the pill before any tile.
                traversalIndex = -1f
                onClick { c.tap(TODAY); true }
            },
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
    ) {
        // Filled while today is the highlighted day, outlined otherwise.
        Box(
            modifier = Modifier
                .size(metrics.today.dp, metrics.todayHeight.dp)
                .background(if (highlightedToday) p.accent else p.controlSurface, corner)
                .fgStroke(corner, p.accent, 1.5.dp, FgStroke.Centered),
            contentAlignment = Alignment.Center
        ) {
            BasicText(
                HeaderText.today(spanish),
                style = label.copy(color = if (highlightedToday) p.onAccent else p.accent),
                maxLines = 1, softWrap = false,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = label.fontSize * 0.7f, maxFontSize = label.fontSize
                )
            )
        }
        // The stack width comes from the drawn layout and is clamped at zero, because
        // Constraints.fixed rejects negative sizes.
        Box(
            modifier = Modifier
                .layout { measurable, _ ->
                    val w = (max(c.drawnLayout(geo).stackWidth, 0f) * density).roundToInt()
                    val h = (metrics.todayHeight * density).roundToInt()
                    val placeable = measurable.measure(Constraints.fixed(w, h))
                    layout(w, h) { placeable.place(0, 0) }
                }
                .clipToBounds(),
            contentAlignment = Alignment.CenterStart
        ) {
            // The row is unbounded, so the bars keep their size, and the clipping above reveals
            // only as many as the current width allows. All 14 need 5 + 14×2 + 13×2 = 59 dp.
            Row(
                modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true).padding(start = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                repeat(14) {
                    Box(
                        Modifier
                            .size(2.dp, metrics.barHeight.dp)
                            .background(p.accent, corner)
                    )
                }
            }
        }
    }
}

// ————————————————————————————————————————————————————————————————————————————————
//  Slide-select preview bubble.
// ────────────────────────────────────────────────────────────────────────────────

@Composable
private fun SlideBubble(
    c: StripController, today: LocalDate, spanish: Boolean
) {
    val p = FgTheme.palette
    val density = LocalDensity.current

    // Once the slide is cancelled, the bubble shows the cancel text instead of the target day's
    // date.
    val text = if (c.slideCancelled) HeaderText.cancel(spanish)
        else HeaderText.bubbleDate(today.plusDays(c.slideTarget.toLong()), spanish)

    // The anchor is held between 120 and 240 dp before it is converted to pixels, so a slide at x
    // 80 anchors at 120.
    val anchor = with(density) { c.slideX.coerceIn(120f, 240f).dp.roundToPx() }
    val clear = with(density) { 20.dp.roundToPx() }
    val position = remember(anchor, clear) { BubblePosition(anchor, clear) }
    val shape = RoundedCornerShape(50)

    // The popup is not focusable, so the strip keeps receiving the pointer that drives the slide,
    // and with clipping off it may extend past the window edge.
    Popup(
        popupPositionProvider = position,
        properties = PopupProperties(focusable = false, clippingEnabled = false)
    ) {
        val fill = p.controlSurface.copy(alpha = 0.94f)
        Box(
            Modifier
                .testTag("day-slide-preview")
                .semantics(mergeDescendants = true) { }
                .background(fill, shape)
                .fgStroke(shape, p.rule, 1.dp, FgStroke.Inside)
                .padding(10.dp)
        ) {
            Text(text, color = p.ink, softWrap = false, maxLines = 1, style = FgType.label15Bold)
        }
    }
}

// ————————————————————————————————————————————————————————————————————————————————
//  Gestures — one input source (explicit pointerInput), never blended per-axis.
// ────────────────────────────────────────────────────────────────────────────────

private suspend fun PointerInputScope.stripGestures(c: StripController) {
    awaitEachGesture {
        // A down already consumed by another handler does not start a strip gesture.
        val down = awaitFirstDown(requireUnconsumed = true)
        val scale = density
        val start = down.position
        // The hit test runs in dp and returns a day offset, TODAY for the pill, or null; the press
        // highlight shows at once.
        val hit = c.hitTest(start.x / scale, start.y / scale)
        c.pressed = hit
        val slop = viewConfiguration.touchSlop
        val todaySlop = 12.dp.toPx()
        val holdDrift = 10.dp.toPx()
        val tracker = VelocityTracker()
        tracker.addPosition(down.uptimeMillis, down.position)
        var travelled = 0f
        var leftPress = false
        var last = down

        // Follows the pointer until the touch shows what kind of gesture it is.
        suspend fun AwaitPointerEventScope.classify(): StripTouch {
            while (true) {
                // Lost means the tracked pointer disappeared from the event.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                    ?: return StripTouch.Lost
                tracker.addPosition(change.uptimeMillis, change.position)
                last = change
                if (!change.pressed) return StripTouch.Up
                val delta = change.position - start
                // travelled keeps the farthest distance reached from the start, not the current
                // distance, so the hold check below sees any drift that has since come back.
                travelled = max(travelled, delta.getDistance())
                if (hit != TODAY) {
                    if (abs(delta.x) > slop) return StripTouch.Drag
                    if (abs(delta.y) > slop) return StripTouch.Vertical
                } else {
                    if (delta.getDistance() > slop) {
                        leftPress = true
                        c.pressed = null
                    }
                    if (delta.getDistance() >= todaySlop && abs(delta.x) > abs(delta.y)) {
                        return StripTouch.TodaySwipe
                    }
                }
            }
        }

        // Follows the pointer until it lifts; null when it is lost.
        suspend fun AwaitPointerEventScope.untilUp(): PointerInputChange? {
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                    ?: return null
                tracker.addPosition(change.uptimeMillis, change.position)
                last = change
                // Both checks are needed: an up already consumed elsewhere still ends the wait.
                if (change.changedToUpIgnoreConsumed() || !change.pressed) return change
            }
        }

        // Where holds are allowed, classification races a 350 ms timer, and a still press that
        // outlasts it becomes Hold. Otherwise it waits until the movement decides.
        var outcome = if (c.holdAllowed()) {
            withTimeoutOrNull(HOLD_MS) { classify() } ?: StripTouch.Hold
        } else {
            classify()
        }
        // A hold that already drifted too far is classified again.
        if (outcome == StripTouch.Hold && travelled > holdDrift) outcome = classify()

        when (outcome) {
            StripTouch.Up -> {
                c.pressed = null
                // leftPress is set only on the pill, so a pill press that wandered past slop does
                // not tap; a down that hit nothing never taps.
                if (!leftPress && hit != null) c.tap(hit)
            }
            StripTouch.Lost -> {
                c.pressed = null
            }
            StripTouch.Vertical -> {
                c.pressed = null
                // Vertical moves are not consumed and do not scroll the strip; the handler only
                // waits out the lift.
                untilUp()
            }
            StripTouch.TodaySwipe -> {
                c.pressed = null
                val up = untilUp()
                if (up != null) {
                    val velocity = tracker.calculateVelocity()
                    // The swipe gets total horizontal travel in dp and velocity in dp per second,
                    // and only if the pointer lifted rather than being lost.
                    c.todaySwipe((up.position.x - start.x) / scale, velocity.x / scale)
                }
            }
            StripTouch.Drag -> {
                c.pressed = null
                c.beginDrag()
                // Slop is taken off in the direction of travel so content does not jump. With slop
                // 8 px, dx 11 px and scale 1, the first step is dragBy(-3). A rightward finger
                // lowers base.
                val dx = last.position.x - start.x
                c.dragBy(-(dx - sign(dx) * slop) / scale)
                last.consume()
                var velocity = 0f
                // finally runs release even when the pointer is lost or the coroutine is
                // cancelled, and velocity is still 0 in those cases.
                try {
                    while (true) {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        tracker.addPosition(change.uptimeMillis, change.position)
                        if (!change.changedToUpIgnoreConsumed() && change.pressed) {
                            c.dragBy(-change.positionChange().x / scale)
                            change.consume()
                            continue
                        }
                        change.consume()
                        // Fling velocity is converted to dp per second, the same unit as drag
                        // steps.
                        velocity = tracker.calculateVelocity().x / scale
                        break
                    }
                } finally {
                    c.release(velocity)
                }
            }
            StripTouch.Hold -> {
                c.pressed = null
                // The hold is armed at its start point in dp with the tile it landed on.
                c.armHold(start.x / scale, start.y / scale, hit)
                var released = false
                try {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Every change is consumed while holding, so no other handler reacts
                        // during slide-select.
                        event.changes.forEach { it.consume() }
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.changedToUpIgnoreConsumed() && change.pressed) {
                            c.holdMove(change.position.x / scale, change.position.y / scale)
                            continue
                        }
                        released = true
                        c.holdRelease()
                        break
                    }
                } finally {
                    // A loop that ended through a lost pointer or cancellation cancels the hold
                    // instead of committing it.
                    if (!released) c.holdCancel()
                }
            }
        }
    }
}
