package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlin.math.ceil

/**
 * Largest overflow that tightening absorbs, as a fraction of the available width. At 300 px, up to
 * 2.7 px is tightened and anything wider wraps instead.
 */
private const val TITLE_FIT_BAND = 0.009f
/**
 * Upper bound on the negative letter spacing per character gap, in sp, so a tightened title never
 * looks squeezed.
 */
private const val TITLE_FIT_MAX_SP = 0.3f

@Composable
fun EventCard(
    event: Event,
    day: String?,
    look: CardLook,
    spanish: Boolean,
    now: Instant,
    saved: Boolean,
    note: NearMeNote?,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The default note is recomputed at most once per minute.
    val minute = now.epochSecond / 60
    // The note stays fixed within one minute. It uses the now of the first composition in that
    // minute, because now itself is not a key.
    val status = look.noteOverride ?: remember(event, day, spanish, minute) {
        EventRowsModel.defaultNote(event, day, now, spanish)
    }
    // The schedule text depends only on the event and the language, not on the time.
    val schedule = remember(event, spanish) { EventRowsModel.scheduleNote(event, spanish) }
    EventRowCard(
        event = event,
        note = status,
        time = look.time,
        next = null,
        schedule = schedule,
        look = look,
        saved = saved,
        nearNote = note,
        spanish = spanish,
        onOpen = onOpen,
        modifier = modifier,
    )
}

/**
 * The card shell. The time column shows only when [time] is non-null and the
 * accessibility text size is off.
 */
@Composable
fun EventRowCard(
    event: Event,
    note: String,
    time: String?,
    next: String?,
    schedule: String?,
    look: CardLook,
    saved: Boolean,
    nearNote: NearMeNote?,
    spanish: Boolean,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = FgTheme.palette
    val ax = fgAccessibilitySize()
    val title = event.title.text(spanish)
    // The venue as the card shows it.
    val shown = EventDisplayText.place(event.venue.text(spanish))
    // An empty near-me text counts as none.
    val live = nearNote?.shown?.takeIf { it.isNotEmpty() }
    val status = TimeText.keptWhole(EventRowsModel.secondLine(shown, note, live))
    // What a screen reader speaks for the whole card.
    val remembered = nearNote?.spoken?.takeIf { it.isNotEmpty() }
    val spoken = EventRowsModel.spokenLabel(
        title,
        shown,
        time,
        note,
        remembered,
        event.category,
        next,
        saved,
        spanish,
    )
    val service = EventRowsModel.value(
        schedule,
        look.farther,
        if (nearNote != null) nearNote.spoken.isNotEmpty() else event.hasCoordinate,
        spanish,
    )
    val number = EventMapLinkRows.value(look.mapNumber, look.mapSelected, spanish)
    val dimmed = look.quiet || look.grayed || look.farther
    // Empty parts are dropped so the state never starts, ends or doubles with ", ".
    val option = listOf(service, number).filter { it.isNotEmpty() }.joinToString(", ")
    val discSize = fgScaled(28.dp, 44.dp)
    val hint = if (look.mapNumber != null) {
        if (spanish) "Seleccionar en el mapa" else "Select on map"
    } else {
        EventRowsText.details(spanish)
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(fgCardShape)
            .fgPressable(onClick = onOpen, role = Role.Button, label = hint, press = FgPress.None)
            .semantics {
                contentDescription = spoken
                if (option.isNotEmpty()) stateDescription = option
                // Selection is exposed only for cards shown on the map. Other cards carry no
                // selected state.
                if (look.mapNumber != null) selected = look.mapSelected
            }
            .testTag(FgTags.event(event.id)),
    ) {
        // A farther card fades only its backdrop and stripe to 0.6. The text is dimmed by colour
        // instead, so it stays readable.
        Box(modifier = Modifier.matchParentSize().graphicsLayer { alpha = if (look.farther) 0.6f else 1f }) {
            PourBackdrop(
                event.id,
                event.category,
                look.grayed,
                next != null,
                modifier = Modifier.matchParentSize(),
            )
            // Category stripe along the start edge.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(5.dp)
                    .background(event.category.fg.stripe(p.isDark, look.quiet || look.grayed)),
            )
        }
        Row(
            modifier = Modifier.padding(start = 13.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Time column; at accessibility sizes the time moves into the text column.
            if (time != null && !ax) {
                Text(
                    text = TimeText.keptWhole(time),
                    color = if (!dimmed) p.ink else p.quietInk,
                    style = FgType.label13Bold,
                    modifier = Modifier.widthIn(min = fgScaled(52.dp)),
                )
            }
            CardWords(
                title = title,
                shown = shown,
                status = status,
                time = time,
                next = next,
                schedule = schedule,
                ax = ax,
                textColor = if (!dimmed) p.ink else p.quietInk,
                modifier = Modifier.weight(1f),
            )
            // Category disc and saved mark, hidden from accessibility services.
            Column(
                modifier = Modifier.clearAndSetSemantics {},
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CategoryDisc(
                    event.category,
                    discSize,
                    modifier = Modifier.alpha(if (look.quiet || look.grayed || look.farther) 0.6f else 1f),
                )
                if (saved) SavedMark(discSize)
            }
        }
    }
}

@Composable
private fun CardWords(
    title: String,
    shown: String,
    status: String,
    time: String?,
    next: String?,
    schedule: String?,
    ax: Boolean,
    textColor: Color,
    modifier: Modifier,
) {
    val p = FgTheme.palette
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The title is one step smaller when a time is shown, whether beside it or above it.
    val titleStyle = if (time != null) FgType.label14Bold else FgType.label15Bold
    val venueMin = fgScaled(110.dp)
    BoxWithConstraints(modifier) {
        // Single-line width of a text, unbounded.
        fun width(text: String, style: TextStyle): Int =
            measurer.measure(AnnotatedString(text), style, softWrap = false, maxLines = 1).size.width

        val available = constraints.maxWidth
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // At accessibility sizes the time sits above the title.
            if (time != null && ax && time.isNotEmpty()) {
                Text(
                    text = TimeText.keptWhole(time),
                    color = textColor,
                    style = FgType.label13Bold,
                )
            }
            // Hyphenation applies only at accessibility sizes, and only when some single word is
            // wider than the whole column.
            val hyphen = ax && title.split(' ').any { it.isNotEmpty() && width(it, titleStyle) > available }
            // Outside accessibility sizes the title is cut after three lines.
            val cap = if (ax) Int.MAX_VALUE else 3
            // Outside accessibility sizes a title that barely overflows one line is
            // tightened to fit it; otherwise it wraps, and at accessibility sizes it
            // hyphenates when a single word is wider than the column.
            val spread = if (ax) null else tightOneLine(measurer, title, titleStyle, available, density)
            if (spread != null) {
                Text(
                    text = title,
                    color = textColor,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    style = spread,
                )
            } else {
                // A narrower width that keeps the last line from holding a lone word.
                val push = if (hyphen) null else pushOutWidth(measurer, title, titleStyle, available, cap)
                Text(
                    text = title,
                    modifier = if (push != null) Modifier.widthIn(max = with(density) { push.toDp() }) else Modifier,
                    color = textColor,
                    style = if (hyphen) titleStyle.copy(hyphens = Hyphens.Auto) else titleStyle,
                    maxLines = cap,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (status.isNotEmpty()) {
                SecondLine(shown, status, ax, available, venueMin, density, measurer, ::width)
            }
            if (next != null) {
                Text(
                    text = next,
                    color = p.accent,
                    style = FgType.caption12Bold,
                    maxLines = if (ax) Int.MAX_VALUE else 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (schedule != null) {
                Text(
                    text = schedule,
                    color = p.quietInk,
                    style = FgType.body13,
                )
            }
        }
    }
}

/**
 * The venue line. When it does not fit on one line, only the venue part is
 * ellipsized and the tail after it stays whole: beside the venue if the venue
 * keeps at least [venueMin], otherwise on lines of its own.
 */
@Composable
private fun SecondLine(
    venue: String,
    line: String,
    ax: Boolean,
    available: Int,
    venueMin: Dp,
    density: Density,
    measurer: TextMeasurer,
    width: (String, TextStyle) -> Int,
) {
    val quietInk = FgTheme.palette.quietInk
    val schedStyle = FgType.body13
    val tail = EventRowsModel.secondLineTail(venue, line)
    // The " · " separator is measured with the tail because it is drawn as part of the tail.
    val tailWidth = width(" · $tail", schedStyle)
    if (ax || venue.isEmpty() || tail.isEmpty()) {
        // At accessibility sizes the line is never cut. Without a venue it may use two lines,
        // otherwise one.
        val minLines = if (ax) Int.MAX_VALUE else if (venue.isEmpty()) 2 else 1
        Text(line, color = quietInk, style = schedStyle, maxLines = minLines, overflow = TextOverflow.Ellipsis)
    } else if (width(line, schedStyle) <= available) {
        Text(line, color = quietInk, style = schedStyle, softWrap = false, maxLines = 1)
    } else if (with(density) { venueMin.roundToPx() } + tailWidth <= available) {
        // The venue takes the room the tail leaves and is ellipsized; the tail follows it.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The first venue.length characters of line are the venue part. Measuring them at the
            // width the tail leaves, with ellipsis, gives the venue's real right edge. The tail
            // then starts right after the visible venue text instead of after a fixed-width gap.
            val reflow = measurer.measure(
                text = AnnotatedString(line.take(venue.length)),
                style = schedStyle,
                softWrap = true,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                constraints = Constraints(maxWidth = (available - tailWidth).coerceAtLeast(0)),
            ).getLineRight(0)
            // Rounded up to whole pixels so the Text is never narrower than the measured run,
            // which could ellipsize one glyph earlier.
            val right = with(density) { ceil(reflow).toInt().toDp() }
            Text(
                line.take(venue.length), modifier = Modifier.width(right).alignByBaseline(),
                color = quietInk, style = schedStyle, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                " · $tail", modifier = Modifier.alignByBaseline(), color = quietInk, style = schedStyle,
                softWrap = false, maxLines = 1,
            )
        }
    } else {
        // Too little room beside the tail: venue and tail on separate lines.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                line.take(venue.length), color = quietInk, style = schedStyle,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                tail, color = quietInk, style = schedStyle, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A tighter letter spacing that fits [title] on one line when it overflows
 * [available] by no more than [TITLE_FIT_BAND] of the width, or null. The
 * tightening is capped at [TITLE_FIT_MAX_SP] sp per gap and confirmed by
 * measuring again.
 */
private fun tightOneLine(
    measurer: TextMeasurer,
    title: String,
    style: TextStyle,
    available: Int,
    density: Density,
): TextStyle? {
    fun oneLine(s: TextStyle): Int =
        measurer.measure(AnnotatedString(title), s, softWrap = false, maxLines = 1).size.width

    // A one-character title has no gap to tighten. A non-positive width has nothing to fit into.
    if (available <= 0 || title.length < 2) return null
    val width = oneLine(style)
    if (width <= available) return null
    val deficit = (width - available).toFloat()
    // Only a small overflow is tightened.
    if (deficit > available * TITLE_FIT_BAND) return null
    val leading = title.length - 1
    // The overflow plus one pixel, spread over the gaps between characters.
    val spread = density.run { ((deficit + 1f) / leading).toSp() }
    if (spread.value > TITLE_FIT_MAX_SP) return null
    val tighter = style.copy(letterSpacing = (-spread.value).sp)
    // Shaping does not scale linearly with letter spacing, so the result is kept only if a second
    // measure fits.
    return tighter.takeIf { oneLine(it) <= available }
}

/**
 * A narrower width for a wrapped [title] whose last line holds a single word:
 * it moves the last word of the line before down beside it. Returns null unless
 * a second measurement at that width keeps the line count without overflow.
 */
private fun pushOutWidth(
    measurer: TextMeasurer,
    title: String,
    style: TextStyle,
    available: Int,
    maxLines: Int,
): Int? {
    if (available <= 0) return null
    val layout = measurer.measure(
        text = AnnotatedString(title),
        style = style,
        softWrap = true,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        constraints = Constraints(maxWidth = available),
    )
    val count = layout.lineCount
    // Only wrapped titles that fit without overflow.
    if (count < 2 || layout.hasVisualOverflow) return null
    val lastStart = layout.getLineStart(count - 1)
    val last = title.substring(lastStart, layout.getLineEnd(count - 1)).trim()
    // An empty last line has nothing to balance. A last line with a space already holds more than
    // one word.
    if (last.isEmpty() || last.contains(' ')) return null
    // Start of the last word on the second-to-last line.
    val penultimateStart = layout.getLineStart(count - 2)
    val penultimate = title.substring(penultimateStart, layout.getLineEnd(count - 2)).trimEnd()
    // Needs a space after index 0. Without one, the second-to-last line is a single word and there
    // is nothing to move down.
    val wordStart = penultimate.lastIndexOf(' ').takeIf { it > 0 } ?: return null
    // Cut the width just before the space that precedes the last word of the second-to-last line,
    // plus one pixel. That word can then no longer fit there and moves down beside the lone word.
    val budget = ceil(layout.getHorizontalPosition(penultimateStart + wordStart, true)).toInt() + 1
    val measured = measurer.measure(
        text = AnnotatedString(title),
        style = style,
        softWrap = true,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        constraints = Constraints(maxWidth = budget),
    )
    // The narrower width is used only if it keeps the same number of lines and causes no ellipsis.
    // Otherwise pushing the word down would cost a line or cut the title.
    return budget.takeIf { measured.lineCount == count && !measured.hasVisualOverflow }
}

@Composable
private fun SavedMark(size: Dp) {
    // The bookmark, centred in a box as wide as the disc and scaled with it.
    val scale = size.value / 28f
    val height = (16f * scale).dp
    Box(modifier = Modifier.size(size, height), contentAlignment = Alignment.Center) {
        FgIcon(FgIcons.bookmarkMark, contentDescription = null, modifier = Modifier.size((scale * 10f).dp, height), tint = FgTheme.palette.accent)
    }
}
