/*
 * Adds the event timeline to a lazy list and draws its left-hand rail. eventRows chooses whether
 * to compute a `later` value, passes every input to EventRowsModel.build, and emits one lazy item
 * for each model item. TimelineItem renders each item according to its kind and paints that item's
 * rail segment and bracket piece through drawDecor. Because the decor draws over the whole row,
 * including its top gap, consecutive rows join into an unbroken rail. EmptyState is the content
 * shown for the EmptyItem row.
 */
package com.ixlevo

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

// Ease-out curve shared by the row fade and placement animations.
private val EaseOutIos = CubicBezierEasing(0.0f, 0.0f, 0.58f, 1.0f)

/**
 * Adds every rail row as its own [LazyListScope.item]: each row draws its
 * rail decor behind itself, and the gap above a row is that row's own top
 * padding. Row layout comes from [EventRowsModel]; this file only paints it.
 */
fun LazyListScope.eventRows(
    rows: NearMeRows<Pair<String, Event>>,
    railGroups: List<RailGroup>,
    dayKey: String,
    today: LocalDate,
    allUpcoming: Boolean,
    now: Instant,
    spanish: Boolean,
    savedIds: Set<String>,
    nearMe: NearMeHandle,
    showsEnded: Boolean,
    onShowEnded: () -> Unit,
    onOpen: (String, String) -> Unit,
    feed: ManagedFeed,
    category: Category?,
    onBackToToday: () -> Unit,
    onClearCategory: () -> Unit,
    planNow: Int? = null,
) {
    // The `later` value is null for all-upcoming mode, for an empty row list, or when dayKey is
    // today or a later day; NextLines.forFeed runs only for a past day that has rows. The
    // comparison works on strings and relies on LocalDate.toString giving ISO year-month-day text,
    // which sorts in date order for four-digit years.
    val later = if (allUpcoming || dayKey >= today.toString() || rows.rows.isEmpty()) {
        null
    } else {
        NextLines.forFeed(feed, today, now)
    }
    // The model decides every row's order, key, top gap and decor; nothing below reorders or
    // filters items.
    val model = EventRowsModel.build(
        rows = rows,
        railGroups = railGroups,
        dayKey = dayKey,
        today = today,
        allUpcoming = allUpcoming,
        now = now,
        spanish = spanish,
        showsEnded = showsEnded,
        feed = feed,
        planNow = planNow,
        later = later,
    )
    // Item keys come straight from the model, and a lazy list rejects a key that appears twice, so
    // the model must keep keys unique.
    for (item in model.items) {
        // The content type is the row's class name.
        item(key = item.key, contentType = item::class.simpleName) {
            TimelineItem(
                entry = item,
                spanish = spanish,
                savedIds = savedIds,
                nearNote = { event, past -> nearMe.note(event, past, spanish) },
                onShowEnded = onShowEnded,
                onOpen = onOpen,
                onBackToToday = onBackToToday,
                onClearCategory = onClearCategory,
            )
        }
    }
}

/**
 * One row's composable. It draws the rail decor behind itself and animates
 * its placement with a 240 ms tween, which is turned off under Reduce Motion.
 */
@Composable
fun LazyItemScope.TimelineItem(
    entry: RowItem,
    spanish: Boolean,
    savedIds: Set<String>,
    nearNote: (Event, Boolean) -> NearMeNote?,
    onShowEnded: () -> Unit,
    onOpen: (String, String) -> Unit,
    onBackToToday: () -> Unit,
    onClearCategory: () -> Unit,
) {
    val palette = FgTheme.palette
    val reduceMotion = fgReduceMotion()
    // Under Reduce Motion both specs are null, which tells animateItem to skip the fade and
    // placement animations. Otherwise decorAnim serves as both the fade-in spec and the fade-out
    // spec.
    val decorAnim = if (reduceMotion) null else tween<Float>(240, easing = EaseOutIos)
    val placement = if (reduceMotion) null else tween<IntOffset>(240, easing = EaseOutIos)
    val railLine = palette.railLine
    val rail = palette.accent

    // Modifier order matters here. drawBehind comes before padding, so it measures and paints the
    // full row height including topGap. The padding then moves only the content down, leaving the
    // rail continuous through the gap.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .animateItem(decorAnim, placement, decorAnim)
            .drawBehind {
                drawDecor(
                    entry = entry,
                    line = railLine,
                    accent = rail,
                )
            }
            .padding(top = entry.topGap.dp),
    ) {
        // Each RowItem subtype maps to one composable. For a card, the near-me note receives
        // `farther` as its past flag, `saved` is true when savedIds contains the event id, and
        // opening the card reports both the event id and the row's day.
        when (entry) {
            is HeaderItem -> RailHeader(group = entry.group, dot = entry.dot)
            is FooterItem -> Text(
                text = entry.text,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("list-end"),
                color = palette.secondaryInk,
                textAlign = TextAlign.Center,
                style = FgType.caption12,
            )
            is FoldItem -> RailFoldButton(
                count = entry.count,
                spanish = spanish,
                onShowEnded = onShowEnded,
                modifier = Modifier.padding(start = RailMetrics.gutter),
            )
            is NowItem -> RailNowMarker(entry.minute, spanish)
            is CardItem -> EventRowCard(
                event = entry.event,
                note = entry.note,
                time = entry.time,
                next = entry.next,
                schedule = entry.schedule,
                look = CardLook(
                    entry.quiet,
                    entry.grayed,
                    entry.farther,
                    entry.next != null,
                    entry.time,
                ),
                saved = entry.event.id in savedIds,
                nearNote = nearNote(entry.event, entry.farther),
                spanish = spanish,
                onOpen = { onOpen(entry.event.id, entry.day) },
                modifier = Modifier.padding(start = entry.inset.dp),
            )
            // EmptyItem is matched by value rather than with `is`, so it is a single object
            // instead of a class.
            EmptyItem -> EmptyState(
                spanish = spanish,
                onBackToToday = onBackToToday,
                onClearCategory = onClearCategory,
            )
            is SectionItem -> Text(
                text = entry.text,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(FgTags.listSection(entry.tagKey))
                    .then(
                        if (entry.heading) {
                            // Only sections flagged as headings are exposed to accessibility as
                            // headings. The others get the empty Modifier, which adds nothing.
                            Modifier.semantics { heading() }
                        } else {
                            Modifier
                        },
                    ),
                color = palette.secondaryInk,
                style = FgType.label13Bold,
            )
        }
    }
}

/**
 * Paints one row's rail line segment and, when present, its bracket part.
 */
private fun DrawScope.drawDecor(
    entry: RowItem,
    line: Color,
    accent: Color,
) {
    // The height h includes the top gap, because drawBehind sits outside the padding.
    val h = size.height
    // Vertical position of the rail dot: centered below the top gap for the
    // now marker, a fixed offset below the top gap otherwise.
    val dotY = if (entry is NowItem) {
        // For the now marker, the dot sits at the middle of the area below the gap. With topGap 8
        // and a 40 dp row, that gives 8 + 32 / 2 = 24 dp. Every other row puts the dot 9.5 dp
        // below its gap, so topGap 8 places it at 17.5 dp.
        entry.topGap.dp.toPx() + (h - entry.topGap.dp.toPx()) / 2
    } else {
        (entry.topGap + 4 + 5.5f).dp.toPx()
    }
    // The rail is a 2 dp wide rectangle, so it spans 14 to 16 dp from the row's left edge.
    val spineX = 14.dp.toPx()

    // Each span is a (top, bottom) pair. FROM_DOT starts the line at the dot and runs down, which
    // suits a first row. TO_DOT stops at the dot, which suits a last row.
    val span = when (entry.decor.line) {
        LineSpan.NONE -> null
        LineSpan.FULL -> 0f to h
        LineSpan.FROM_DOT -> dotY to h
        LineSpan.TO_DOT -> 0f to dotY
    }
    // Spans with zero or negative height are skipped. One example is TO_DOT when dotY is 0.
    if (span != null && span.second > span.first) {
        drawRect(
            color = line,
            topLeft = Offset(spineX, span.first),
            size = Size(2.dp.toPx(), span.second - span.first),
        )
    }

    // Rows without a bracket stop after the rail line.
    val part = entry.decor.bracket ?: return
    // The bracket's vertical bar is at 42 dp and its horizontal arm reaches 7 dp further right, to
    // 49 dp.
    val barX = 42.dp.toPx()
    val armX = 49.dp.toPx()

    val path = Path()
    when (part) {
        // FIRST, MIDDLE and LAST rows stack into one bracket. The FIRST arm turns down 3 dp below
        // the top, MIDDLE runs the full height, and LAST runs down to 7 dp above the bottom and
        // then turns right.
        BracketPart.LAST -> {
            val curveY = h - 7.dp.toPx()
            path.moveTo(barX, 0f)
            path.lineTo(barX, curveY)
            path.lineTo(armX, curveY)
        }
        BracketPart.MIDDLE -> {
            path.moveTo(barX, 0f)
            path.lineTo(barX, h)
        }
        BracketPart.FIRST -> {
            val curveY = 3.dp.toPx()
            path.moveTo(armX, curveY)
            path.lineTo(barX, curveY)
            path.lineTo(barX, h)
        }
    }
    // The stroke is centred on the path, so the 2 dp bar covers 41 to 43 dp. Round joins soften
    // the corners where the arm meets the bar.
    drawPath(
        path = path,
        color = accent,
        style = Stroke(
            width = 2.dp.toPx(),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

/**
 * Shown when no rows match: a heading, a message, and two recovery actions
 * (back to today, clear the category).
 */
@Composable
private fun EmptyState(
    spanish: Boolean,
    onBackToToday: () -> Unit,
    onClearCategory: () -> Unit,
) {
    val palette = FgTheme.palette
    // The title, message and both actions are laid out with 12 dp between them and 24 dp of
    // padding above and below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title is marked as a heading so screen readers can jump to the empty-state message.
        Text(
            text = EventRowsText.emptyTitle(spanish),
            modifier = Modifier.semantics { heading() },
            color = palette.ink,
            style = FgType.dayTitle,
        )
        Text(
            text = EventRowsText.emptyMessage(spanish),
            color = palette.secondaryInk,
            style = FgType.body15,
        )
        // Both actions get a touch target of at least 44 dp.
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .testTag("empty-back-to-today")
                .fgPressable(onClick = onBackToToday),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The accent colour marks this text as an action. The tap itself belongs to the
            // enclosing Box through fgPressable.
            Text(
                text = EventRowsText.backToToday(spanish),
                color = palette.accent,
                style = FgType.label15Bold,
            )
        }
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .testTag("empty-clear-category")
                .fgPressable(onClick = onClearCategory),
            contentAlignment = Alignment.CenterStart,
        ) {
            // This matches the back-to-today action, but it calls onClearCategory, and its own
            // test tag lets tests target it.
            Text(
                text = EventRowsText.clearCategory(spanish),
                color = palette.accent,
                style = FgType.label15Bold,
            )
        }
    }
}
