package com.ixlevo

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/// Everything the strip paints and hit-tests, as pure functions of the
/// scroll position, the day range and the metrics.
class StripGeometry(
    val metrics: StripMetrics,
    /// Day-number range of the strip.
    val first: Int,
    val last: Int,
    val viewport: Float,
) {
    /**
     * Inclusive range: first == last gives one day. last must be at least first - 1, or the arrays
     * in init get a negative size.
     */
    val count: Int get() = last - first + 1

    /// The furthest the strip can scroll.
    val maxScroll: Float =
        (count * metrics.pitch - 6f + metrics.slotExtra + metrics.trailingRoom - viewport).coerceAtLeast(0f)

    // Rest position per day, and its running maximum.
    private val rests: FloatArray
    private val monotone: FloatArray

    /**
     * This runs after maxScroll is set, because rest() reads it through scrollX. minRest and
     * maxRest below read rests, so they must stay after this block.
     */
    init {
        rests = FloatArray(count) { rest(first + it) }
        val deck = FloatArray(count)
        var max = Float.NEGATIVE_INFINITY
        for (i in rests.indices) {
            // Rest positions can dip once scrollX clamps at maxScroll while shift keeps growing.
            // The running maximum is non-decreasing, which restingDay's binary search relies on.
            max = max(max, rests[i])
            deck[i] = max
        }
        monotone = deck
    }

    /// The range of rest positions.
    val minRest: Float = rests.minOrNull() ?: 0f
    val maxRest: Float = rests.maxOrNull() ?: 0f

    /// The parking column in window coordinates: a whole number of pitches,
    /// stepped back one if today's box there would overrun the viewport by
    /// more than 16 px.
    val parkX: Float =
        run {
            // With viewport 400, today 60 and pitch 50: 340/50 rounds to 7, and the edge at 350 +
            // 60 = 410 stays within 416, so parkX is 350.
            val cell = ((viewport - metrics.today) / metrics.pitch).roundToInt()
            val edge = cell * metrics.pitch + metrics.today
            val boundary = if (edge > viewport + 16f) cell - 1 else cell
            max(boundary * metrics.pitch, 0f)
        }

    /// Where day `k`'s slot sits, clamped to the range.
    fun laidOut(k: Int): Float = (k.coerceIn(first, last) - first) * metrics.pitch

    /// Where the strip draws day `k`'s tile: days after today also take the
    /// slot extra.
    fun drawn(k: Int): Float = laidOut(k) + if (k > 0) metrics.slotExtra else 0f

    /// The panning lead at depth `s` (days): linear up to s = 1, then 4 px
    /// more per day up to 14 days.
    fun lead(s: Float): Float =
        if (s <= 0f) {
            // Continuous at s = 1, where both branches give today + 12.
            0f
        } else if (s < 1f) {
            (metrics.today + 8f + 4f) * s
        } else {
            metrics.today + 8f + min(s, 14f) * 4f
        }

    /// The stack's width at depth `s`.
    fun stackWidth(s: Float): Float {
        // Width 7 at s = 1 and 59 at s = 14. It stays constant beyond 14.
        val eased = s.coerceIn(0f, 14f)
        return 4f * eased + 3f * eased.coerceAtMost(1f)
    }

    /// The window shift at depth `s`: the lead less the slot extra, eased in
    /// over the first day.
    fun shift(s: Float): Float = lead(s) - metrics.slotExtra * s.coerceIn(0f, 1f)

    /// The scroll position for day `k`, clamped to the end of the strip.
    fun scrollX(k: Int): Float = min(laidOut(k), maxScroll)

    /// Day `k`'s resting position: its scroll less the shift at depth `k`.
    fun rest(k: Int): Float = scrollX(k) - shift(k.toFloat())

    /// Today's inset at phase `p`, eased in over the first day into the past
    /// (negative `p`).
    fun pastInset(p: Float): Float = metrics.pastInset * (-p).coerceIn(0f, 1f)

    /// Where today's box sits for a camera at `base` at phase `p`.
    fun todayNatural(
        p: Float,
        base: Float,
    ): Float = laidOut(0) - base + pastInset(p)

    /// The drawn geometry at depth `s` for a camera at `base`; `todayDay`
    /// places today's box.
    fun layoutAt(
        s: Float,
        base: Float,
        todayDay: Float = s,
    ): PaintLayout {
        // Today's box, clamped between the leading edge and the park column.
        val prev = todayNatural(todayDay, base).coerceIn(0f, parkX)
        // Once today's box is past the park column, the trailing edge stops
        // just short of it.
        val atPark = todayNatural(todayDay, base) > parkX + 0.5f
        // atPark tests the unclamped position, because prev is already clamped to parkX.
        return PaintLayout(
            prev,
            stackWidth(s),
            lead(s),
            if (atPark) parkX - 6f else viewport,
            metrics.today,
        )
    }

    fun restLayout(k: Int): PaintLayout = layoutAt(k.toFloat(), rest(k))

    /// Day `i`'s left `X` in window coordinates.
    fun x(
        i: Int,
        base: Float,
    ): Float = drawn(i) - base

    /// The day a camera at `base` rests on, interpolated between neighbouring
    /// entries of the running maximum of rest positions.
    fun restingDay(base: Float): Float {
        if (count <= 1) return first.toFloat()
        if (base <= monotone[0]) return first.toFloat()
        if (base >= monotone[count - 1]) {
            // Several trailing days can share the top value. The earliest of them is returned.
            val firstDay = monotone.indexOfFirst { it >= monotone[count - 1] }
            return (first + firstDay).toFloat()
        }
        var lo = 0
        var hi = count - 1
        while (hi - lo > 1) {
            val mid = (lo + hi) / 2
            // Keeps monotone[lo] < base <= monotone[hi]. Example: [0, 50, 100] with base 75 gives
            // first + 1.5.
            if (monotone[mid] < base) lo = mid else hi = mid
        }
        val a = monotone[lo]
        val b = monotone[hi]
        val within = if (b > a) (base - a) / (b - a) else 1f
        return first + lo + within
    }

    /// The layout drawn while dragging at camera `base`: the depth is the
    /// decor day, capped at the resting day.
    fun dragLayout(
        base: Float,
        decorDay: Int,
    ): PaintLayout = layoutAt(min(decorDay.toFloat(), restingDay(base)), base, restingDay(base))

    /// Each day paired with its rest position.
    fun candidates(): List<Pair<Int, Float>> = (0 until count).map { (first + it) to rests[it] }

    /// How far day `k`'s label shifts while its tile is cut; 0 for today and
    /// earlier days.
    fun labelShift(
        k: Int,
        base: Float,
        layout: PaintLayout,
        labelWidth: Float,
    ): Float {
        if (k <= 0) return 0f
        return leavingLabelShift(layout.cutReach(x(k, base), metrics.tile), metrics.tile, labelWidth)
    }

    /// Whether `layout` shows day `k`'s tile; today never counts.
    fun admits(
        k: Int,
        base: Float,
        layout: PaintLayout,
    ): Boolean {
        if (k == 0 || k < first || k > last) return false
        val cell = x(k, base)
        return layout.admits(cell, cell + metrics.tile, viewport)
    }

    /// Today's box in window coordinates: left, right, top, bottom.
    fun todayFrame(layout: PaintLayout): FloatArray {
        // Centres today's box vertically in the strip.
        val top = (metrics.height - metrics.todayHeight) / 2
        return floatArrayOf(
            layout.todayX,
            // Grows with the stack.
            layout.todayX + metrics.today + max(layout.stackWidth, 0f),
            top,
            top + metrics.todayHeight,
        )
    }

    /// Which date a touch at `px` opens for a camera at `base`, checking the
    /// cells within two of the one under it.
    fun dateAt(
        px: Float,
        base: Float,
        layout: PaintLayout,
    ): Int? {
        if (!layout.contains(px, viewport)) return null
        // drawn() adds slotExtra to days after today, so the cell under the finger can be off by a
        // slot. The ±2 scan covers that.
        val centre = floor((px + base) / metrics.pitch).toInt() + first
        for (k in centre - 2..centre + 2) {
            // Today is excluded because its box is hit-tested separately.
            if (k == 0 || k < first || k > last) continue
            val x = x(k, base)
            if (px >= x && px < x + metrics.tile && admits(k, base, layout) ) return k
        }
        return null
    }

    /// The date a touch at `px` slides out: among the shown cells from `k0`
    /// to `k1` that are not hidden behind today's box, at the leading edge
    /// or (with the past mounted) past the park column, the one under the
    /// finger, else the nearest.
    fun slideOrigin(
        px: Float,
        base: Float,
        layout: PaintLayout,
        k0: Int,
        k1: Int,
    ): Int? {
        val tile = todayFrame(layout)
        val pastMounted = layout.trailing < viewport
        var best: Int? = null
        var bestDistance = Float.MAX_VALUE
        for (k in k0..k1) {
            if (!admits(k, base, layout)) continue
            val x = x(k, base)
            val mid = x + metrics.tile / 2
            // Cells are skipped when centred under today's box, tucked against the leading edge,
            // or beyond the park column while the past is shown.
            val hidden = mid in tile[0]..tile[1] || x < layout.leading + 8f || (pastMounted && x > parkX)
            if (hidden) continue
            // A cell under the finger wins outright.
            if (px >= x && px < x + metrics.tile) return k
            val distance = kotlin.math.abs(mid - px)
            if (distance < bestDistance) {
                bestDistance = distance
                best = k
            }
        }
        return best
    }

    /// The cells a composition at `base` must hold: those in view, with a
    /// margin on each side, clamped to the range.
    fun composedRange(base: Float): IntRange {
        // The margin is one pitch plus slotExtra and one further day before the view, and one
        // pitch and one day after it.
        val dragDate0 = floor((base - metrics.pitch - metrics.slotExtra) / metrics.pitch).toInt() + first - 1
        val dragDate1 = floor((base + viewport + metrics.pitch) / metrics.pitch).toInt() + first + 1
        return max(first, dragDate0)..min(last, dragDate1)
    }

    companion object {
        /// The label's shift while its tile leaves: it follows the cut past
        /// half the spare tile width, capped at that half; 0 when the label
        /// does not fit or the inputs are not finite.
        fun leavingLabelShift(
            cutReach: Float,
            tileWidth: Float,
            labelWidth: Float,
        ): Float {
            // Tile 80 and label 40 give a reserve of 20. A cutReach of 30 shifts by 10, 50 caps at
            // 20, and 10 gives 0.
            val reserve = (tileWidth - labelWidth) / 2
            if (!cutReach.isFinite() || !reserve.isFinite() || reserve <= 0f) return 0f
            return (cutReach - reserve).coerceIn(0f, reserve)
        }
    }
}
