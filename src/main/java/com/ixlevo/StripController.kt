package com.ixlevo

import android.os.SystemClock
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The date strip's touch and scroll state: the drag and fling settle, taps,
 * the press-hold slide and Today swipes.
 *
 * Not a composable; its animations run in [scope].
 */
internal class StripController(private val scope: CoroutineScope) {
    /** Scroll offset, px. */
    var base by mutableFloatStateOf(0f)
        private set

    /**
     * The paint layout while no finger is down; eased between the rest layouts
     * of [StripGeometry.restLayout].
     */
    private var layout by mutableStateOf(PaintLayout(0f, 0f, 0f, 0f, 0f))
    private var finger by mutableStateOf(false)
    private var dragStart = 0f
    private var dragDrawnFor = 0
    private var tickDay = 0

    /** The day the decor is drawn for. */
    private var decorDay by mutableIntStateOf(0)

    var geometry: StripGeometry? by mutableStateOf(null)
        private set
    private var lastSelection: Int? = null

    // Dependencies set by the caller.
    var today: LocalDate = LocalDate.MIN
    var densityPx = 1f
    var onSelect: (LocalDate) -> Unit = {}
    var onToday: () -> Unit = {}
    var onReselect: () -> Unit = {}
    var haptic: HapticFeedback? = null
    var reduceMotion = false
    var accessibility: AccessibilityManager? = null

    /** The fling decay used to project a release. */
    var decayPx: DecayAnimationSpec<Float>? = null

    /** Offset of the selected day from [today], if any. */
    var selectedOffset: Int? = null

    /** The cell under the finger, set by the caller. */
    var pressed by mutableStateOf<Int?>(null)

    /** The day a press-hold slide released on, highlighted until [sync] or a short delay clears it. */
    private var releasedTarget by mutableStateOf<Int?>(null)
    private var releaseJob: Job? = null

    // The day a running settle lands on.
    private var settleTarget: Int? = null
    /**
     * Half of Long.MIN_VALUE, so that `uptimeMillis() - settledAt` stays positive instead of
     * overflowing. Before any settle, the reselect guard in tap is therefore always passed.
     */
    private var settledAt = Long.MIN_VALUE / 2

    /** True while a press-hold slide is in progress. */
    var slideActive by mutableStateOf(false)
        private set

    /** The day the press-hold slide currently points at. */
    var slideTarget by mutableIntStateOf(0)
        internal set

    /** The slide moved off the strip and will end without committing. */
    var slideCancelled by mutableStateOf(false)
        private set

    /** The finger's x during a press-hold slide. */
    var slideX by mutableFloatStateOf(0f)
        private set

    // The day a programmatic slide is gliding to; null once it lands.
    private var slidingTo: Int? = null
    private var motionJob: Job? = null
    private var layoutJob: Job? = null

    // The press-hold slide.
    private var hold: DaySlideSelection? = null
    private var edge: DaySlideEdge? = null
    private var edgeJob: Job? = null
    private var holdStartX = 0f
    private var holdStartY = 0f
    private var holdDirection = 0

    /**
     * This leaves layoutJob running. Clearing the targets stops armHold from finishing a motion
     * that was cancelled.
     */
    private fun stopMotion() {
        motionJob?.cancel()
        motionJob = null
        settleTarget = null
        slidingTo = null
    }

    // ----- geometry -----

    /** The layout to draw: the finger's while dragging, otherwise the eased one. */
    fun drawnLayout(g: StripGeometry): PaintLayout =
        if (finger) g.dragLayout(base, decorDay) else layout

    /** Horizontal shift of day [k]'s label. */
    fun labelShift(g: StripGeometry, k: Int, labelWidth: Float) =
        g.labelShift(k, base, drawnLayout(g), labelWidth)

    fun reset(g: StripGeometry, sel: Int?) {
        stopMotion()
        layoutJob?.cancel()
        geometry = g
        finger = false
        // A null selection keeps the current decor day, clamped into range.
        decorDay = (sel ?: decorDay).coerceIn(g.first, g.last)
        base = g.rest(decorDay)
        layout = g.restLayout(decorDay)
        lastSelection = sel
    }

    /**
     * Follows a selection made outside the strip's own gestures. Selections the
     * strip made itself are already in [lastSelection] and do nothing; during a
     * drag the strip does not move.
     */
    fun sync(sel: Int?) {
        // A repeated selection returns here without clearing the release highlight.
        if (sel == lastSelection) return
        lastSelection = sel
        // A new selection ends the release highlight.
        releasedTarget = null
        releaseJob?.cancel()
        val g = geometry ?: return
        // During a drag the selection is recorded but the strip does not move. The settle's commit
        // decides where it lands.
        if (sel != null && !finger) {
            slideTo(g, sel.coerceIn(g.first, g.last))
        }
    }

    // ----- the resting strip -----

    /**
     * Glides [base] and the layout to day [b]; a jump of more than a viewport's
     * worth of days first re-bases to one viewport away.
     */
    private fun slideTo(g: StripGeometry, b: Int) {
        val prev = decorDay
        stopMotion()
        decorDay = b
        if (reduceMotion) {
            layoutJob?.cancel()
            base = g.rest(b)
            layout = g.restLayout(b)
            return
        }
        // Whole days in one viewport, at least 1. For example, a viewport of 360 and a pitch of 48
        // give 7, so a jump from day 0 to day 20 re-bases to rest(13) and glides only 7 days.
        val budget = maxOf(floor(g.viewport / g.metrics.pitch).toInt(), 1)
        if (abs(prev - b) > budget) {
            base = g.rest((if (prev < b) -budget else budget) + b)
        }
        val from = base
        slidingTo = b
        motionJob = scope.launch {
            animate(from, g.rest(b), animationSpec = dayChange()) { v, _ -> base = v }
            slidingTo = null
        }
        animateLayout(g.restLayout(b))
    }

    /** Eases the layout to [target] with [dayChange]. */
    private fun animateLayout(target: PaintLayout) {
        layoutJob?.cancel()
        val from = layout
        // The job was already cancelled above, so an equal target simply freezes the layout where
        // it stands.
        if (from == target) return
        if (reduceMotion) {
            layout = target
            return
        }
        layoutJob = scope.launch {
            animate(0f, 1f, animationSpec = dayChange()) { t, _ ->
                layout = PaintLayout.lerp(from, target, t)
            }
        }
    }

    /** The day under ([x], [y]), [Int.MIN_VALUE] for the Today frame, or null. */
    fun hitTest(x: Float, y: Float): Int? {
        val g = geometry ?: return null
        val l = drawnLayout(g)
        val s = g.todayFrame(l)
        // The Today frame is checked before the day cells, so it wins where the two overlap. s
        // holds left, right, top and bottom.
        if (x in s[0]..s[1] && y in s[2]..s[3]) return Int.MIN_VALUE
        return g.dateAt(x, base, l)
    }

    /** A tap: an unselected day is selected; the selection reopens its sheet. */
    fun tap(hit: Int) {
        // A null selection also ticks.
        if (hit == Int.MIN_VALUE) {
            // Today ticks only when it changes the selection.
            if (selectedOffset != 0) tick()
            onToday()
            return
        }
        // A tap on the selected day within 1500 ms of a settle or slide release does nothing.
        val sel = selectedOffset
        if (sel == null || hit != sel) {
            tick()
            select(hit)
        } else if (SystemClock.uptimeMillis() - settledAt > 1500L) {
            // Ignored shortly after the strip settled.
            onReselect()
        }
    }

    private fun select(k: Int) {
        // Day 0 always goes through onToday, never onSelect.
        if (k == 0) onToday() else onSelect(today.plusDays(k.toLong()))
    }

    private fun tick() = haptic?.performHapticFeedback(HapticFeedbackType.SegmentTick)

    // ----- the drag -----

    fun beginDrag() {
        val g = geometry ?: return
        stopMotion()
        layoutJob?.cancel() // the finger owns the layout now

        // Only on first contact: a drag that catches a running settle keeps the
        // layout it started with.
        if (!finger) {
            // dragDrawnFor is fixed at first contact, and commit compares against it.
            dragDrawnFor = decorDay
            layout = drawnLayout(g)
        }
        finger = true
        dragStart = base
        // The first detent tick fires only once the nearest day changes.
        tickDay = g.restingDay(base).roundToInt()
    }

    fun dragBy(delta: Float) {
        val g = geometry ?: return
        base = (base + delta).coerceIn(g.minRest, g.maxRest)

        // The detent tick, with the lighter frequent-tick feedback.
        val current = g.restingDay(base).roundToInt()
        if (current != tickDay) {
            tickDay = current
            haptic?.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
        }
    }

    fun release(fingerVelocity: Float) {
        val g = geometry ?: return

        // Project the fling with the decay, cap it, and snap to the nearest candidate.
        var projected = 0f
        // With no decay spec, projected stays 0 and the release snaps from where the finger let
        // go.
        decayPx?.let { spec ->
            projected = spec.calculateTargetValue(0f, -fingerVelocity * densityPx) / densityPx
        }
        val end = DayStripSnapRules.capped(base + projected, dragStart, base, g.viewport)
        val target = DayStripSnapRules.nearest(end, g.candidates(), dragStart)?.first
        // If there is no candidate, the strip settles back on the day the decor was drawn for.
        settle(g, target ?: decorDay, velocity = -fingerVelocity)
    }

    /** An accessibility scroll by [dx]: snaps to the nearest candidate. */
    fun accessibilityScroll(dx: Float): Boolean {
        val g = geometry ?: return false
        // This sets dragStart, dragDrawnFor and finger as a real drag would. commit clears finger
        // again.
        beginDrag()
        val target = DayStripSnapRules.nearest(
            (base + dx).coerceIn(g.minRest, g.maxRest), g.candidates(), dragStart)?.first
        if (target != null) {
            settle(g, target, velocity = 0f)
            return true
        }
        layout = drawnLayout(g)
        finger = false
        return false
    }

    private fun settle(g: StripGeometry, target: Int, velocity: Float) {
        stopMotion()
        settleTarget = target
        if (reduceMotion) {
            base = g.rest(target)
            commit(g, target)
            return
        }
        motionJob = scope.launch {
            animate(base, g.rest(target), initialVelocity = velocity,
                animationSpec = spring(Spring.DampingRatioNoBouncy, Spring.StiffnessLow)) { v, _ ->
                base = v
            }
            // Runs only when the spring finishes. Cancellation through stopMotion skips it, so no
            // commit follows an interrupted settle.
            commit(g, target)
        }
    }

    /**
     * The settle lands. [DayStripSnapRules.dayAfterScroll] names the day the
     * landing selects: if it is the landing day, the decor follows and that day
     * is selected; otherwise the strip slides on to the named day.
     */
    private fun commit(g: StripGeometry, target: Int) {
        settleTarget = null
        settledAt = SystemClock.uptimeMillis()
        val sel = selectedOffset
        val commit = DayStripSnapRules.dayAfterScroll(target, dragDrawnFor, sel)

        // Freeze the layout drawn this frame before the finger's layout stops applying.
        layout = drawnLayout(g)
        finger = false
        if (commit == target) {
            decorDay = target
            animateLayout(g.restLayout(target))
            if (sel == null || target != sel) {
                tick()
                // Recording the selection first makes the sync call for it return early instead of
                // sliding the strip a second time.
                lastSelection = target
                select(target)
            }
        } else {
            lastSelection = commit
            slideTo(g, commit.coerceIn(g.first, g.last))
        }
    }

    // ----- Today as navigation -----

    fun todaySwipe(dx: Float, vx: Float) {
        val g = geometry ?: return

        // The swipe moves the selection by the days its projected travel covers,
        // rounded half away from zero.
        val days = (-fgProjectedEnd(dx, vx)).coerceIn(-g.viewport, g.viewport) / g.metrics.pitch
        // Rounds half away from zero: 1.5 gives 2, -1.5 gives -2, 0.4 gives 0.
        val daysAway = (sign(days) * floor(abs(days) + 0.5f)).toInt()
        // No selection counts as today.
        val sel = selectedOffset ?: 0
        val target = (sel + daysAway).coerceIn(g.first, g.last)

        // A swipe that does not change the selection selects nothing.
        if (daysAway != 0 && target != sel) {
            tick()
            select(target)
        }
    }

    // ----- the press-hold slide -----

    /** No press-hold slide without geometry or while touch exploration is on. */
    fun holdAllowed(): Boolean = geometry != null && accessibility?.isTouchExplorationEnabled != true

    /** A confirmed hold began at ([x], [y]) on [hit]. */
    fun armHold(x: Float, y: Float, hit: Int?) {
        val g = geometry ?: return

        // A running settle lands at once.
        settleTarget?.let { it ->
            stopMotion()
            // Settles are handled before glides because commit may itself start slideTo. That sets
            // slidingTo, which the next block then jumps to its end.
            base = g.rest(it)
            commit(g, it)
        }

        // A running glide jumps to its end.
        slidingTo?.let { it ->
            stopMotion()
            layoutJob?.cancel()
            base = g.rest(it)
            layout = g.restLayout(it)
        }

        // The slide starts from the day under the finger.
        val live = drawnLayout(g)
        val bounds = g.composedRange(base)
        val selOffset = selectedOffset
        // If there is no slide origin, the slide falls back to the clamped selection, then to
        // today.
        val origin = when {
            // The Today frame starts the slide on today.
            hit == Int.MIN_VALUE -> 0
            else -> g.slideOrigin(x, base, live, bounds.first, bounds.last)
                ?: selOffset?.coerceIn(g.first, g.last) ?: 0
        }
        val selection = DaySlideSelection(origin, g.first..g.last)
        hold = selection
        edge = DaySlideEdge(x)
        holdStartX = x
        holdStartY = y
        holdDirection = 0
        slideTarget = selection.target
        slideCancelled = false
        slideX = x
        slideActive = true
        haptic?.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    fun holdMove(x: Float, y: Float) {
        val h = hold ?: return
        val g = geometry ?: return
        slideX = x
        // The 64 threshold is in the same units as y. Moving back within it clears the cancel.
        // While cancelled, the target stays put.
        val cross = abs(y - holdStartY) > 64f
        slideCancelled = cross
        if (!cross) {
            val before = h.target
            h.update(x - holdStartX)
            if (h.target != before) {
                slideTarget = h.target
                tick()
            }
        }

        val e = edge
        val direction = e?.direction(x, g.viewport, cross) ?: 0
        // The edge loop restarts only when the direction changes. It waits 300 ms, then steps
        // every 150 ms until cancelled by a direction change, a release or a cancel.
        if (direction != holdDirection) {
            holdDirection = direction
            edgeJob?.cancel()
            if (direction != 0) {
                // Holding at an edge keeps stepping the target.
                edgeJob = scope.launch {
                    delay(300L)
                    while (true) {
                        val t = h.target
                        h.repeatEdge(direction)
                        if (h.target != t) {
                            slideTarget = h.target
                            tick()
                        }
                        delay(150L)
                    }
                }
            }
        }
    }

    fun holdRelease() {
        // Cancelled before the hold check, so a running edge loop stops even when there is no
        // hold.
        edgeJob?.cancel()
        val h = hold ?: return
        hold = null
        edge = null
        val cancelled = slideCancelled
        slideActive = false
        slideCancelled = false
        if (cancelled) return // end-without-commit: the selection is untouched
        // Set even when the slide ends on the current selection, so a tap right after the release
        // does not reopen the sheet.
        settledAt = SystemClock.uptimeMillis()
        // A slide that ended on the current selection changes nothing.
        val target = h.target
        val sel = selectedOffset
        if (sel != null && target == sel) return

        // Keep the released day highlighted for a moment, then select it like a tap.
        releasedTarget = target
        releaseJob?.cancel()
        releaseJob = scope.launch {
            delay(1000L)
            releasedTarget = null
        }
        tick()
        select(target)
    }

    fun holdCancel() {
        edgeJob?.cancel()
        hold = null
        edge = null
        slideActive = false
        slideCancelled = false
    }

    /**
     * The day to highlight: the slide target during a slide, then a released
     * target, then the selection if it lies within the strip.
     */
    val highlighted: Int?
        get() {
            // Priority order: the live slide, then the release highlight, then the selection.
            if (slideActive) return slideTarget
            releasedTarget?.let { return it }
            val sel = selectedOffset ?: return null
            val g = geometry
            // Without geometry, the selection is returned unfiltered.
            return if (g == null || sel in g.first..g.last) sel else null
        }
}
