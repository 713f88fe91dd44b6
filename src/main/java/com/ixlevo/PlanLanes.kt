/*
 * Shows one day's plan as a single lazy-list item whose children are placed by a custom measure
 * policy. planLanes turns the day's rows into listing slots, then into plan items and segments,
 * and picks the tonight mode when the day is today. PlanPieceView draws each piece by its kind,
 * and the taps on pieces either open an event or change planStrips. The measure policy and the
 * opening effect share one remembered PlanFrames. After measuring, the effect reads the target's
 * frame from it and scrolls so that piece sits at planOpening's anchor in the viewport.
 */
package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

/**
 * The plan for one day as a single list item: [planItems] digests the rows into pieces and
 * [PlanLanesMeasurePolicy] places each piece at the frame [arrangeLanes] gives it. When the plan
 * opens ([ctx] changes epoch), the list scrolls to where [planOpening] says tonight starts.
 */
internal fun LazyListScope.planLanes(
    rows: NearMeRows<Pair<String, Event>>,
    dayKey: String,
    today: LocalDate,
    now: Instant,
    spanish: Boolean,
    savedIds: Set<String>,
    nearMe: NearMeHandle,
    onOpen: (String, String) -> Unit,
    listState: LazyListState,
    ctx: PlanOpening,
    planStrips: PlanStrips,
) {
    // LocalDate.toString gives the ISO form yyyy-MM-dd, so tonight mode only applies when dayKey
    // is written in that same form.
    val tonight = dayKey == today.toString()
    // The same minute feeds planItems and planOpening, so the pieces and the opening target are
    // worked out from one moment.
    val minute = fresnoMinuteOfDay(now)
    // Bar pieces look up their event here by slot id. On a duplicate id the last row wins, and an
    // id with no row gives null.
    val byId = rows.rows.associate { it.second.id to it.second }
    // Only the events go into the slots; the first element of each row pair is not used here.
    val slots = ListingSlot.slots(rows.rows.map { it.second }, dayKey, spanish, now)
    val content = planItems(
        slots, if (tonight) PlanLanesMode.PLAN_TONIGHT else PlanLanesMode.LANES, PlanText.dayName(dayKey, spanish),
        minute, planStrips.bandExpanded, planStrips.open, spanish,
    )
    // The fixed key "plan-lanes" is also the key the opening effect searches visibleItemsInfo for,
    // so the two must stay equal.
    item(key = "plan-lanes") {
        // This one remembered instance is handed to the measure policy, which fills it, and read
        // by the effect below, which waits on it.
        val frames = remember { PlanFrames() }
        val density = LocalDensity.current
        // The policy is rebuilt only when the segments change; its trailing lambda always returns
        // 1f.
        val policy = remember(content.segments) { PlanLanesMeasurePolicy(content.segments, frames) { 1f } }
        // The effect restarts whenever the opening epoch or the shown day changes.
        LaunchedEffect(ctx.epoch, dayKey) {
            // The day plus the epoch identify one opening, for example "2024-05-03#7", and that
            // opening scrolls at most once. The mark is kept in PlanOpeningMemo rather than in
            // remembered state, so it outlasts this item leaving composition. A day that isn't
            // tonight returns without setting the mark.
            val handled = "$dayKey#${ctx.epoch}"
            if (!tonight || PlanOpeningMemo.handled == handled) return@LaunchedEffect
            PlanOpeningMemo.handled = handled
            // The viewport height is in pixels; dividing by density hands planOpening dp, the same
            // unit the frames use.
            val viewport = listState.layoutInfo.viewportSize.height.toFloat()
            val target = planOpening(content, minute, viewport / density.density)
            // The frames are published by the first measure pass.
            var frame: LaneFrame? = null
            // This waits one frame at a time, at most 10, until the measure pass has stored the
            // target's frame. If no frame ever appears, frame stays null.
            repeat(10) { if (frame == null) { withFrameNanos {}; frame = frames.frames[target.key] } }
            // If the plan item isn't on screen, the effect stops without scrolling. The memo is
            // already set by then, so this opening is not tried again.
            val index = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == "plan-lanes" }?.index ?: return@LaunchedEffect
            // The frame's dp y is turned into pixels, less the anchor share of the viewport. For
            // example, y 300dp at density 2 with anchor 0.25 of a 1600px viewport gives 600 − 400
            // = 200px. A null frame counts as y 0, and any negative result is clamped to 0 below.
            val offset = (frame?.y ?: 0f) * density.density - target.anchor * viewport
            if (ctx.animated) listState.animateScrollToItem(index, offset.toInt().coerceAtLeast(0))
            else listState.scrollToItem(index, offset.toInt().coerceAtLeast(0))
        }
        // Each child carries PlanChildData(key, slot) as its layoutId, so the policy can match the
        // child to its segment and record its frame under the key.
        Layout(
            content = {
                for (item in content.items) {
                    PlanPieceView(
                        item.piece, Modifier.layoutId(PlanChildData(item.key, item.slot)), byId, dayKey,
                        spanish, savedIds, nearMe, onOpen, planStrips,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("plan-lanes"),
            measurePolicy = policy,
        )
    }
}

/**
 * Draws one piece by its kind. Pill, Row and Bar taps call onOpen with the slot id and the day.
 * BandMore sets bandExpanded. Strip adds or removes its overflow id in strips.open, and Less
 * removes it.
 */
@Composable
private fun PlanPieceView(
    piece: PlanPiece,
    modifier: Modifier,
    byId: Map<String, Event>,
    dayKey: String,
    spanish: Boolean,
    savedIds: Set<String>,
    nearMe: NearMeHandle,
    onOpen: (String, String) -> Unit,
    strips: PlanStrips,
) {
    val p = FgTheme.palette
    val shape = RoundedCornerShape(8.dp)
    when (piece) {
        is PlanPiece.Hour -> Text(TimeText.clock(piece.minute, spanish), modifier, color = p.muted, style = FgType.caption12)
        is PlanPiece.Now -> Column(modifier.semantics { contentDescription = PlanText.nowSpoken(piece.minute, spanish) }) {
            // The 2dp accent rule sits above the "now" label. The column's contentDescription
            // speaks the minute in place of the label.
            Box(Modifier.fillMaxWidth().height(2.dp).background(p.accent))
            Text(PlanText.now(spanish), color = p.accent, style = FgType.caption11Bold)
        }
        is PlanPiece.Gap -> Text(
            PlanText.gapShown(piece.from, piece.to, spanish),
            modifier.semantics { contentDescription = PlanText.gapSpoken(piece.from, piece.to, spanish) },
            color = p.quietInk, style = FgType.caption12,
        )
        is PlanPiece.BandHeader -> Text(piece.text, modifier.semantics { heading() }, color = p.secondaryInk, style = FgType.caption12Bold)
        is PlanPiece.Pill -> Text(
            listOf(piece.slot.title, piece.note).filter { it.isNotEmpty() }.joinToString(" · "),
            modifier.testTag("plan-pill-${piece.slot.id}").clip(shape).background(p.railLine)
                .fgPressable({ onOpen(piece.slot.id, dayKey) }).padding(horizontal = 10.dp, vertical = 6.dp),
            color = p.ink, style = FgType.caption12,
        )
        is PlanPiece.BandMore -> Text(
            PlanText.bandMore(piece.count, spanish),
            modifier.fgPressable({ strips.bandExpanded = true }, label = PlanText.bandMoreSpoken(piece.count, piece.continuing, spanish))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = p.accent, style = FgType.caption12Bold,
        )
        is PlanPiece.Row -> Text(
            listOf(piece.time, piece.slot.title, piece.note).filter { it.isNotEmpty() }.joinToString("  "),
            modifier.fgPressable({ onOpen(piece.slot.id, dayKey) }).padding(vertical = 4.dp),
            color = if (piece.quiet) p.quietInk else p.ink, style = FgType.caption12,
        )
        is PlanPiece.Strip -> Text(
            piece.overflow.starts(spanish) + " · " + PlanText.stripAct(piece.expanded, spanish),
            modifier.testTag("plan-strip-${piece.overflow.id}").clip(shape).background(p.railLine)
                .fgPressable({ strips.open = if (piece.expanded) strips.open - piece.overflow.id else strips.open + piece.overflow.id },
                    label = PlanText.stripHint(piece.expanded, spanish))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = p.secondaryInk, style = FgType.caption12,
        )
        is PlanPiece.Bar -> {
            // With no matching event, the venue and category texts fall back to empty and the
            // stripe falls back to railLine.
            val event = byId[piece.slot.id]
            val saved = piece.slot.id in savedIds
            // The bar is read out as one node with this combined label, which includes the near-me
            // note and the saved state.
            val label = planSpokenLabel(
                piece.slot.title, event?.venue?.text(spanish).orEmpty(), piece.details,
                event?.let { nearMe.note(it, false, spanish)?.spoken }, event?.category?.fullName(spanish).orEmpty(), saved, spanish,
            )
            Column(
                modifier.testTag("plan-bar-${piece.slot.id}").clip(shape)
                    .background(event?.category?.fg?.stripe(p.isDark, piece.past) ?: p.railLine)
                    .fgPressable({ onOpen(piece.slot.id, dayKey) })
                    .semantics { contentDescription = label }
                    .padding(start = 9.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
            ) {
                Text(piece.slot.title, color = p.ink, style = FgType.label15Bold, maxLines = 2)
                // Only the first details line is drawn, so details must hold at least one line,
                // since first() throws on an empty list. All of the details reach the spoken
                // label.
                Text(piece.details.first(), color = p.secondaryInk, style = FgType.caption12, maxLines = 1)
            }
        }
        is PlanPiece.Continues -> Box(modifier.fillMaxWidth().height(1.dp).background(p.railLine))
        is PlanPiece.Less -> Text(
            PlanText.showLess(spanish),
            modifier.fgPressable({ strips.open = strips.open - piece.overflow.id }).padding(vertical = 4.dp),
            color = p.accent, style = FgType.caption12Bold,
        )
        is PlanPiece.Footer -> Text(piece.text, modifier.testTag("plan-footer"), color = p.quietInk, style = FgType.caption12)
    }
}
