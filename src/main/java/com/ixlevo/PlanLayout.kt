package com.ixlevo

import kotlin.math.ceil
import kotlin.math.floor

const val PLAN_MAX_LANES = 4

/**
 * Undated events sort last, and ties keep listing order.
 */
private val byStart = compareBy<ListingSlot>({ it.start ?: Int.MAX_VALUE }, { it.order })

/** Floor to the whole hour the segment starts in. */
private fun floorHour(m: Int) = floor(m / 60.0).toInt() * 60

/** Round up to the hour a cluster ends after. */
private fun ceilHour(m: Int) = ceil(m / 60.0).toInt() * 60

/**
 * Read a night's listing as it unfolds in time. Events overlapping in a
 * shared time band stack into lanes so they never collide; the vertical axis
 * scales with real durations, and long empty stretches fold into gaps.
 */
fun lanesPlan(
    events: List<ListingSlot>,
    now: Int? = null,
    assumedLength: Int = 60,
    minimumLength: Int = 54,
    foldMinimum: Int = 180,
    maxLanes: Int = Int.MAX_VALUE,
): LanesPlan {
    class Cluster(val start: Int, var end: Int, val items: MutableList<Triple<ListingSlot, Int, Int>>)

    val dated = events.filter { it.start != null }.sortedWith(byStart)
    val continuing = events.filter { it.start == null && it.continuesFrom != null }.sortedBy { it.order }
    val allDay = events.filter { it.start == null && it.continuesFrom == null }.sortedBy { it.order }

    val laneCeil = dated.filter { it.endDayLabel == null }
        .mapNotNull { it.end ?: ((it.start ?: 0) + assumedLength) }.maxOrNull() ?: 0
    // Events ending on another day are clamped to this bound, which is never below 1440 minutes.
    val ceil = maxOf(1440, laneCeil)

    // Group overlapping events into clusters; lanes only interleave where
    // they must.
    val clusters = mutableListOf<Cluster>()
    for (ev in dated) {
        val start = ev.start!!
        val intrinsic = if (ev.endDayLabel == null) ev.end ?: (start + assumedLength)
        else minOf(ev.end ?: ceil, ceil)
        // Overlap uses at least minimumLength so short bars still get room; the triple keeps the
        // listed end. A 20:00 start ending 20:10 holds the lane until 20:54.
        val end = maxOf(intrinsic, start + minimumLength)
        val last = clusters.lastOrNull()
        // Events arrive sorted by start, so only the newest cluster can overlap; an event starting
        // exactly at a cluster's end opens a new cluster.
        if (last != null && start < last.end) {
            last.items += Triple(ev, start, intrinsic)
            last.end = maxOf(last.end, end)
        } else {
            clusters += Cluster(start, end, mutableListOf(Triple(ev, start, intrinsic)))
        }
    }

    val bars = mutableListOf<LaneBar>()
    val overflow = mutableListOf<LaneOverflow>()
    for ((clusterIndex, cluster) in clusters.withIndex()) {
        // Greedy lane assignment: first lane free at this start, else a new lane.
        val lanes = mutableListOf<Int>() // lane end times
        val placed = mutableListOf<LaneBar>()
        for ((ev, start, intrinsic) in cluster.items) {
            val end = maxOf(intrinsic, start + minimumLength)
            // Lanes hold end times, and the first lane already free is reused. With A 18:00–19:00
            // and B at 18:30, B takes lane 1 and C at 19:00 goes back to lane 0.
            var lane = lanes.indexOfFirst { it <= start }
            if (lane >= 0) lanes[lane] = end else { lanes += end; lane = lanes.size - 1 }
            placed += LaneBar(ev, start, intrinsic, lane = lane, laneCount = 0, cluster = clusterIndex)
        }
        val laneCount = lanes.size
        // Lanes beyond the cap are not drawn: their bars overflow behind a
        // "more lanes" affordance rather than competing in a too-narrow column.
        val sized = placed.map { it.copy(laneCount = minOf(laneCount, maxLanes)) }
        bars += sized.filter { it.lane < maxLanes }
        val hidden = sized.filter { it.lane >= maxLanes }
        if (hidden.isNotEmpty()) overflow += LaneOverflow(clusterIndex, cluster.start, cluster.end, hidden)
    }

    // Whole-hour segments around the clusters; empty stretches of at least
    // [foldMinimum] minutes between them become gaps.
    data class Segment(val start: Int, val end: Int)
    val segments = mutableListOf<Segment>()
    // Clusters widen to whole hours. A cluster at 18:50–20:50 (1130–1250) covers 1080–1260.
    val occupied = clusters.map { floorHour(it.start) to ceilHour(it.end) }.toMutableList()
    if (now != null) occupied += floorHour(now) to ceilHour(now + 30) // keep now on the axis
    for ((start, end) in occupied.sortedBy { it.first }) {
        val last = segments.lastOrNull()
        // Spans closer than foldMinimum merge. The difference can be negative, and maxOf keeps a
        // contained span from shrinking the segment. Ending at 1260 and starting at 1380 (120 <
        // 180) merges.
        if (last != null && start - last.end < foldMinimum) {
            segments[segments.lastIndex] = Segment(last.start, maxOf(last.end, end))
        } else segments += Segment(start, end)
    }
    val hourSegs = mutableListOf<AxisSegment>()
    for ((index, seg) in segments.withIndex()) {
        // A gap is only ever placed between two hour segments, so the list starts and ends with
        // Hours.
        if (index > 0) hourSegs += AxisSegment.Gap(segments[index - 1].end, seg.start)
        hourSegs += AxisSegment.Hours(seg.start, seg.end)
    }

    // A bar with no listed end may grow down to the next bar in its lane, the
    // next cluster or the end of its hour segment, whichever comes first.
    for (index in bars.indices) {
        val bar = bars[index]
        if (bar.event.end != null) continue
        // Bars keep start order within a cluster, so the first later match is the next bar down
        // this lane.
        val nextInLane = bars.drop(index + 1).firstOrNull { it.cluster == bar.cluster && it.lane == bar.lane }?.start
        val nextCluster = if (bar.cluster + 1 < clusters.size) clusters[bar.cluster + 1].start else null
        // The range check includes both ends. Segments cannot share a boundary because a gap
        // always separates them.
        val segmentEnd = hourSegs.firstNotNullOfOrNull { seg ->
            (seg as? AxisSegment.Hours)?.takeIf { bar.start in it.from..it.to }?.to
        }
        val limit = listOfNotNull(nextInLane, nextCluster, segmentEnd).minOrNull()
        // growLimit is only set when the limit lies past layoutEnd. Bars with a listed end never
        // get one.
        if (limit != null && limit > bar.layoutEnd) bars[index] = bar.copy(growLimit = limit)
    }
    return LanesPlan(continuing, allDay, bars, hourSegs, overflow)
}

/** Which view a night's listing gets. */
fun planListMode(dayOffset: Int, planning: Boolean, accessibilityText: Boolean): PlanListMode = when {
    // Today, walking mode: the ranked rail.
    dayOffset == 0 && !planning -> PlanListMode.RELATIVE_RAIL
    // Tonight, planning: the lanes map, or the clock rail for accessibility text.
    dayOffset == 0 -> if (accessibilityText) PlanListMode.PLAN_CLOCK_RAIL else PlanListMode.PLAN_TONIGHT
    // Other days while planning → the lanes map.
    planning && !accessibilityText -> PlanListMode.LANES
    else -> PlanListMode.CLOCK_RAIL
}

// The overlapping-lanes digest. Pure; the composable only paints it.

/**
 * Build the lanes plan as an ORDERED item list — every screen anchor and every
 * reading-order line keyed off the same source the drawing consumes.
 */
fun planItems(
    slots: List<ListingSlot>,
    mode: PlanLanesMode,
    dayName: String,
    now: Int,
    bandExpanded: Boolean,
    lanesExpanded: Set<Int>,
    spanish: Boolean,
): PlanContent {
    val tonight = mode == PlanLanesMode.PLAN_TONIGHT
    val items = mutableListOf<PlanItem>()

    val plan = lanesPlan(slots, now = if (tonight) now else null, maxLanes = if (tonight) PLAN_MAX_LANES else Int.MAX_VALUE)

    // When collapsed, each band shows four pills plus a button counting the rest.
    val carried = if (bandExpanded) plan.continuing else plan.continuing.take(4)
    if (plan.continuing.isNotEmpty()) {
        items += PlanItem("band-continuing", PlanSlot.BandHeader, PlanPiece.BandHeader(PlanText.bandContinuing(plan.continuing.size, spanish), true))
        carried.forEachIndexed { i, ev -> items += PlanItem(ev.id, PlanSlot.BandPill, PlanPiece.Pill(ev, TimeText.carried(ev, spanish), i)) }
        if (carried.size < plan.continuing.size) items += PlanItem("band-more-continuing", PlanSlot.BandButton, PlanPiece.BandMore(plan.continuing.size - carried.size, true))
    }
    if (plan.allDay.isNotEmpty()) {
        items += PlanItem("band-header", PlanSlot.BandHeader, PlanPiece.BandHeader(PlanText.bandNoTime(plan.allDay.size, spanish), false))
        val visible = if (bandExpanded) plan.allDay else plan.allDay.take(4)
        visible.forEachIndexed { i, ev -> items += PlanItem(ev.id, PlanSlot.BandPill, PlanPiece.Pill(ev, "", i)) }
        if (visible.size < plan.allDay.size) items += PlanItem("band-more", PlanSlot.BandButton, PlanPiece.BandMore(plan.allDay.size - visible.size, false))
    }

    for (seg in plan.segments) when (seg) {
        is AxisSegment.Hours -> {
            var h = seg.from
            // Both ends are inclusive. A segment 1080–1260 gives marks at 1080, 1140, 1200 and
            // 1260.
            while (h <= seg.to) { items += PlanItem("hour-$h", PlanSlot.HourMark(h), PlanPiece.Hour(h)); h += 60 }
        }
        is AxisSegment.Gap -> items += PlanItem("gap-${seg.from}", PlanSlot.GapMark(seg.from), PlanPiece.Gap(seg.from, seg.to))
    }

    var nowDone = !tonight
    val overflowByCluster = plan.overflow.associateBy { it.cluster }
    for ((i, bar) in plan.bars.withIndex()) {
        // The now line goes before the first bar that starts after now, or after all bars.
        if (!nowDone && bar.start > now) { items += PlanItem("now-line", PlanSlot.NowLine(now), PlanPiece.Now(now)); nowDone = true }
        // The strip is added once per cluster, just before that cluster's first visible bar.
        overflowByCluster[bar.cluster]?.takeIf { i == 0 || plan.bars[i - 1].cluster != bar.cluster }?.let { ov ->
            val expanded = ov.id in lanesExpanded
            items += PlanItem("lanes-more-${ov.id}", PlanSlot.LaneStrip(ov.clusterStart), PlanPiece.Strip(ov, expanded))
            if (expanded) {
                val slot = PlanSlot.LaneList(ov.clusterStart)
                ov.hidden.forEachIndexed { j, ev ->
                    val past = tonight && ev.isPast(now)
                    val meta = ev.event.end?.let { if (past) PlanText.ended(it, spanish) else TimeText.till(it, ev.event.endDayLabel, spanish) } ?: ""
                    items += PlanItem(ev.id, slot, PlanPiece.Row(ev.event, meta, j > 0, past, TimeText.clock(ev.start, spanish), ov.id))
                }
                items += PlanItem("lanes-less-${ov.id}", slot, PlanPiece.Less(ov))
                items += PlanItem("lanes-continue-${ov.id}", slot, PlanPiece.Continues(ov))
            }
        }
        val past = tonight && bar.isPast(now)
        val end = bar.event.end
        val anchor = bar.event.endDayLabel
        val variants = when {
            end != null && past -> listOf(PlanText.ended(end, spanish))
            // The full text comes first, then a shorter one without the clock time.
            end != null && anchor != null -> TimeText.till(end, anchor, spanish).let { listOf("${TimeText.clock(bar.start, spanish)} · $it", it) }
            end != null -> listOf(PlanText.span(bar.start, end, spanish))
            else -> listOf(TimeText.clock(bar.start, spanish))
        }
        items += PlanItem(bar.id, PlanSlot.Bar(bar.start, bar.layoutEnd, bar.lane, bar.laneCount, bar.growLimit), PlanPiece.Bar(bar.event, variants, bar.endIsListed && !bar.isCut(), past))
    }
    if (!nowDone) items += PlanItem("now-line", PlanSlot.NowLine(now), PlanPiece.Now(now))
    items += PlanItem("footer", PlanSlot.Footer, PlanPiece.Footer(if (tonight) PlanText.footerTonight(spanish) else PlanText.footerDay(dayName, spanish)))

    return PlanContent(items, plan.segments, plan)
}

/** The detail lines with [nearby] joined onto the first one; with no lines,
 *  [nearby] alone with its first letter capitalised. */
fun planDetailOptions(lines: List<String>, nearby: String?): List<String> =
    if (nearby.isNullOrEmpty()) lines
    else buildList {
        // The first line appears twice, once joined and once bare. For lines ["A","B"] and nearby
        // "n" the result is ["A · n","A","B"].
        add(lines.firstOrNull()?.let { "$it · $nearby" }
            ?: nearby.replaceFirstChar { it.uppercaseChar() })
        addAll(lines)
    }

/**
 * The sentence a card reads as one. Empty parts are dropped; the time is
 * still present when it is not listed.
 */
fun planSpokenLabel(
    title: String,
    venue: String,
    whenParts: List<String>,
    distance: String?,
    category: String,
    saved: Boolean,
    spanish: Boolean,
): String {
    // "—" counts as an empty part.
    val whenText = whenParts.filter { it.isNotEmpty() && it != "—" }.joinToString(", ")
    return listOf(
        title,
        venue,
        whenText.ifEmpty { PlanText.timeNotListed(spanish) },
        distance.orEmpty(),
        category,
        if (saved) PlanText.saved(spanish) else "",
    ).filter(String::isNotEmpty).joinToString(", ")
}

/** Running row-offset for a minute on the axis (with the day's gaps folded). */
fun axisOffset(minute: Int, segments: List<AxisSegment>, hourHeight: Float = 54f): Float {
    var offset = 0f
    for (segment in segments) when (segment) {
        is AxisSegment.Gap -> offset += 3 * 12f
        is AxisSegment.Hours -> {
            // A minute inside a gap clamps to the top of the next hour segment. With
            // Hours(1080,1260), Gap and Hours(1500,1620), minute 1530 gives 162 + 36 + 27 = 225.
            if (minute <= segment.to) return offset + maxOf(minute - segment.from, 0) / 60f * hourHeight
            offset += (segment.to - segment.from) / 60f * hourHeight
        }
    }
    // Minutes past the last segment land at the axis bottom.
    return offset
}

/** Top of the gap row that starts at [from]. */
fun gapTop(from: Int, segments: List<AxisSegment>, hourHeight: Float = 54f): Float {
    var offset = 0f
    for (segment in segments) when (segment) {
        is AxisSegment.Hours -> offset += (segment.to - segment.from) / 60f * hourHeight
        is AxisSegment.Gap -> { if (segment.from == from) return offset; offset += 3 * 12f }
    }
    return offset
}

/** Total measured height of the folded axis. */
fun axisHeight(segments: List<AxisSegment>, hourHeight: Float = 54f): Float =
    segments.sumOf {
        when (it) {
            is AxisSegment.Hours -> ((it.to - it.from) / 60.0 * hourHeight)
            is AxisSegment.Gap -> (3 * 12.0)
        }
    }.toFloat()

/** Whether the now line overlaps an hour label's frame. */
fun hidesHourLabel(hour: LaneFrame, now: LaneFrame): Boolean =
    now.y <= hour.bottom && hour.y <= now.bottom

/**
 * Frames for every plan slot at [width]: band pills flow in rows above the
 * axis, hour marks, bars and lane lists sit on the folded axis, and the
 * footer follows the lowest bar. Expanded lane lists push the axis below
 * their cluster down.
 */
fun arrangeLanes(
    width: Float,
    slots: List<PlanSlot>,
    segments: List<AxisSegment>,
    heightAt: (Int, Float) -> Float,
    idealWidth: (Int) -> Float,
    wanted: (Int, Float) -> Float,
    listFraction: (Int) -> Float = { 1f },
): LaneArrangement {
    val frames = arrayOfNulls<LaneFrame>(slots.size)
    var y = 0f
    val row = mutableListOf<Triple<Int, Float, Float>>()
    var rowX = 0f

    // Lay out the pending pill row, centred on its tallest pill.
    fun closeRow() {
        if (row.isEmpty()) return
        val rowHeight = row.maxOf { it.third }
        var x = 0f
        for ((index, w, h) in row) {
            // Shorter pills are centred vertically within the tallest pill's height.
            frames[index] = LaneFrame(x, y + (rowHeight - h) / 2, w, h)
            x += w + 6f
        }
        y += rowHeight + 6f
        row.clear()
        rowX = 0f
    }

    for ((i, slot) in slots.withIndex()) {
        when (slot) {
            PlanSlot.BandHeader -> {
                closeRow()
                val h = heightAt(i, width)
                frames[i] = LaneFrame(0f, y, width, h)
                y += h + 8f
            }
            PlanSlot.BandPill, PlanSlot.BandButton -> {
                val w = minOf(idealWidth(i), width)
                val h = heightAt(i, w)
                // A row only wraps when it is non-empty, so a pill as wide as the row sits alone.
                if (rowX > 0f && rowX + w > width) closeRow()
                row += Triple(i, w, h)
                rowX += w + 6f
            }
            else -> {}
        }
    }
    closeRow()

    val axisTop = y + 12f
    // The first 52 units stay left of the lane column; bars start at 54 and gap rows at 52.
    val axisWidth = maxOf(width - 52f, 1f)
    val listWidth = maxOf(axisWidth - 4f, 1f)

    // Extra height each cluster's lane strip and list insert, by cluster start.
    val shifts = LinkedHashMap<Int, Float>()
    val listHeights = FloatArray(slots.size)
    for ((i, slot) in slots.withIndex()) {
        val (at, minHeight, fraction) = when (slot) {
            is PlanSlot.LaneStrip -> Triple(slot.at, 44f, 1f)
            is PlanSlot.LaneList -> Triple(slot.at, 0f, listFraction(slot.at))
            else -> continue
        }
        listHeights[i] = maxOf(heightAt(i, listWidth), minHeight)
        // Each cluster's first entry adds a base of 10. A 30-tall strip is raised to 44, giving 10
        // + 50 = 60.
        shifts[at] = (shifts[at] ?: 10f) + fraction * (listHeights[i] + 6f)
    }

    // Shift owed at [minute]: every cluster before it, and its own when [including].
    fun shift(minute: Int, including: Boolean): Float {
        var total = 0f
        // Shifts are keyed by cluster start minute. With including false, a cluster's own strip
        // does not push its own top.
        for ((at, extra) in shifts) total += if (at < minute || (including && at == minute)) extra else 0f
        return total
    }

    fun top(minute: Int, including: Boolean = false) =
        axisTop + axisOffset(minute, segments) + shift(minute, including)

    // An hour mark at a shifted cluster's start drops below the inserted strip so it lines up with
    // the bar.
    val shiftedBarStarts = slots.mapNotNull { (it as? PlanSlot.Bar)?.start?.takeIf { start -> start in shifts } }.toSet()
    val listTops = HashMap<Int, Float>()
    var bottom = axisHeight(segments) + axisTop + shifts.values.sum()
    val hourIndices = mutableListOf<Int>()
    var nowFrame: LaneFrame? = null
    for ((i, slot) in slots.withIndex()) {
        when (slot) {
            is PlanSlot.HourMark -> {
                val h = heightAt(i, width)
                frames[i] = LaneFrame(0f, top(slot.minute, slot.minute in shiftedBarStarts) - h / 2, width, h)
                hourIndices += i
            }
            is PlanSlot.NowLine -> {
                val h = heightAt(i, width)
                val frame = LaneFrame(0f, top(slot.minute) - h / 2, width, h)
                frames[i] = frame
                nowFrame = frame
            }
            is PlanSlot.GapMark ->
                frames[i] = LaneFrame(52f, axisTop + gapTop(slot.from, segments) + shift(slot.from, true), axisWidth, 36f)
            is PlanSlot.Bar -> {
                val x = axisWidth / maxOf(slot.lanes, 1) * slot.lane + 52f + 2f
                val barWidth = LaneMetrics.barWidth(width, slot.lanes)
                val barTop = top(slot.start, true) + 2f
                // Bars are inset 2 on each edge and are at least 44 tall.
                var height = maxOf(top(slot.end) - top(slot.start, true) - 4f, 44f)
                slot.growLimit?.let { limit ->
                    height = maxOf(height, minOf(wanted(i, barWidth), top(limit) - barTop - 2f))
                }
                frames[i] = LaneFrame(x, barTop, barWidth, height)
                bottom = maxOf(bottom, barTop + height)
            }
            is PlanSlot.LaneStrip, is PlanSlot.LaneList -> {
                val at = if (slot is PlanSlot.LaneStrip) slot.at else (slot as PlanSlot.LaneList).at
                // Strip and list rows stack downward from the cluster's unshifted top, each one
                // below the previous.
                val listTop = listTops[at] ?: (top(at) + 6f)
                frames[i] = LaneFrame(54f, listTop, listWidth, listHeights[i])
                listTops[at] = listTop + listHeights[i] + 6f
            }
            else -> {}
        }
    }
    // Hour labels the now line covers are not drawn.
    nowFrame?.let { now ->
        for (index in hourIndices) if (hidesHourLabel(frames[index]!!, now)) frames[index] = null
    }

    var footerTop = bottom + 8f
    for ((i, slot) in slots.withIndex()) {
        if (slot == PlanSlot.Footer) {
            val h = heightAt(i, width)
            frames[i] = LaneFrame(0f, footerTop + 16f, width, h)
            footerTop += h + 16f
        }
    }
    // footerTop already includes every footer, so it is the arrangement's full height.
    return LaneArrangement(frames.toList(), footerTop, axisTop)
}

/** Reading order of a plan item: bands first, then the axis top to bottom, the footer last. */
fun planReadingIndex(item: PlanItem, itemIndex: Int, segments: List<AxisSegment>): Float =
    when (val slot = item.slot) {
        // Band items go before everything and keep their list order, and the footer goes last.
        // This assumes the axis stays well under 100000.
        PlanSlot.BandHeader, PlanSlot.BandPill, PlanSlot.BandButton -> itemIndex - 100000f
        is PlanSlot.HourMark -> axisOffset(slot.minute, segments)
        is PlanSlot.GapMark -> gapTop(slot.from, segments) + 0.01f
        is PlanSlot.NowLine -> axisOffset(slot.minute, segments) + 0.02f
        is PlanSlot.LaneStrip -> axisOffset(slot.at, segments) - 0.5f
        is PlanSlot.LaneList -> axisOffset(slot.at, segments) - 0.4f + itemIndex * 0.0001f
        is PlanSlot.Bar -> axisOffset(slot.start, segments) + 0.03f + slot.lane * 0.001f
        PlanSlot.Footer -> 100000f
    }

/**
 * How a bar's text fits a [box] of that height: the title below the symbol
 * row or inline beside it, and where the details line goes when it fits.
 */
fun arrangeBarText(
    box: Float,
    symbolRow: Float,
    line: Float,
    titleLines: Int,
    inlineLines: Int,
    inlineExtra: Float,
    detailsHeight: Float?,
    keepsTime: Boolean,
    spacing: Float = 2f,
): BarTextArrangement {
    /** Which text arrangement fits, measured from the bar's top edge. */
    data class Pick(
        val inline: Boolean,
        val top: Float,
        val lines: Int,
        val height: Float,
    )

    val titleHeight = titleLines * line
    val inlineHeight = inlineLines * line + inlineExtra

    // The half-unit slack absorbs float rounding, so a room of 31.6 with a 16 line still fits 2
    // lines.
    fun titleIn(room: Float) = minOf(titleLines, floor((room + 0.5f) / line).toInt()).coerceAtLeast(0)

    // At least one inline line is always claimed, even when the room is smaller.
    fun inlineIn(room: Float) = minOf(inlineLines, floor((room - inlineExtra + 0.5f) / line).toInt()).coerceAtLeast(1)

    // Title under the symbol row when enough of it fits, else inline when that
    // shows more, else whatever title fits; [reserve] is kept free below.
    fun arrangement(reserve: Float): Pick? {
        val room = box - symbolRow - reserve
        val titleFit = if (room + 0.5f >= line) titleIn(room) else 0
        val titleShown = titleFit * line
        if (titleFit > 0 && titleShown + 0.5f >= minOf(titleHeight, 2 * line)) {
            return Pick(false, symbolRow, titleFit, titleShown)
        }
        val inlineRoom = box - reserve
        if (inlineRoom + 0.5f >= line) {
            val inlineFit = inlineIn(inlineRoom)
            val inlineShown = inlineFit * line + inlineExtra
            // Inline wins only when it shows strictly more height than the title-below fit.
            if (inlineShown > 0.5f + titleShown) return Pick(true, 0f, inlineFit, inlineShown)
        }
        return if (titleFit > 0) Pick(false, symbolRow, titleFit, titleShown) else null
    }

    // When the time must stay visible, space for the details line is tried first.
    val reserved = if (keepsTime && detailsHeight != null) arrangement(spacing + detailsHeight) else null
    // If nothing fits, one inline line is used anyway, even if it overflows the box.
    val pick = reserved ?: arrangement(0f) ?: Pick(true, 0f, 1, line + inlineExtra)
    val full = if (pick.inline) inlineHeight else titleHeight
    val detailsTop = pick.top + pick.height + spacing
    val details = if (detailsHeight != null &&
        (reserved != null || (full <= pick.height + 0.5f && detailsHeight + detailsTop <= box + 0.5f))
    ) detailsTop else null
    return BarTextArrangement(pick.inline, pick.top, pick.lines, pick.height, !pick.inline, details)
}

/** Height a bar wants: the symbol row plus up to two title lines. */
fun barIdealHeight(symbolRow: Float, line: Float, titleLines: Int): Float =
    symbolRow + minOf(titleLines * line, 2 * line)

/**
 * Where the plan opens: at the lane strip of the cluster [now] falls inside
 * when that strip sits close enough above now, else at the now line.
 */
fun planOpening(content: PlanContent, now: Int, viewport: Float): PlanOpeningTarget {
    val fallback = PlanOpeningTarget("now-line", 0.3f)
    val hit = content.items.firstNotNullOfOrNull { item ->
        (item.piece as? PlanPiece.Strip)?.overflow
            ?.takeIf { it.clusterStart < now && now < it.clusterEnd }
            ?.let { item.key to it }
    }
    if (hit == null ||
        axisOffset(now, content.segments) + 60f - axisOffset(hit.second.clusterStart, content.segments) > viewport * 0.6f
    ) return fallback
    return PlanOpeningTarget(hit.first, 0.02f)
}
