/*
 * Draws the pieces of a "Today" rail list: a dot for each group header, a button that reveals the
 * ended groups, and a marker for the current time. The header and the now marker both place their
 * dot in a box of width RailMetrics.gutter. The dot is centred at RailMetrics.railX, so every dot
 * lines up on one vertical. RailHeader measures its texts with a text measurer during composition
 * and uses those widths to choose one of three layouts. Spoken text is set through semantics: each
 * header becomes one merged heading described by spokenHeader, and the now marker replaces its
 * children's semantics with its own description.
 */
package com.ixlevo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

/** The spoken form of a header: its own text if set, else title, detail and aside. */
fun RailGroup.spokenHeader(): String = spoken ?: listOf(title, detail.ifEmpty { null }, aside)
    .filterNotNull()
    .joinToString(", ")

/**
 * The header's rail dot: a filled accent dot, or a ring drawn over the panel
 * colour (ink for OPEN, the quiet ring colour for QUIET).
 */
@Composable
fun RailRing(
    dot: Dot,
    modifier: Modifier = Modifier,
) {
    val palette = FgTheme.palette
    Canvas(modifier.size(RailMetrics.dotSize)) {
        // Half the smaller side of the canvas, so on the square dotSize canvas the circle fills
        // the canvas exactly.
        val r = size.minDimension / 2f
        when (dot) {
            Dot.FILLED -> drawCircle(palette.accent, r)
            Dot.OPEN, Dot.QUIET -> {
                // The panel-coloured fill is drawn first, so the ring shows an empty centre over
                // whatever lies beneath it.
                drawCircle(palette.panel, r)
                val stroke = 2.dp.toPx()
                // A stroke is centred on its path, so the radius shrinks by half the stroke to
                // keep the ring inside the canvas. For example, with r = 6px and a 2px stroke, the
                // path sits at 5px and the ink covers 4px to 6px.
                drawCircle(
                    color = if (dot == Dot.OPEN) palette.ink
                    else palette.quietRing,
                    radius = r - stroke / 2f,
                    center = center,
                    style = Stroke(stroke),
                )
            }
        }
    }
}

/**
 * A "Today" group header: the rail ring, then the title, the countdown and
 * the detail/aside, kept on one row when they fit and stacked otherwise.
 */
@Composable
fun RailHeader(
    group: RailGroup,
    dot: Dot,
    modifier: Modifier = Modifier,
) {
    // Both the countdown and the meta use this colour, and quiet groups dim them along with the
    // title.
    val muted = if (dot == Dot.QUIET) FgTheme.palette.quietInk else FgTheme.palette.muted
    val titleColour = when (dot) {
        Dot.FILLED -> FgTheme.palette.accent
        Dot.OPEN -> FgTheme.palette.ink
        Dot.QUIET -> FgTheme.palette.quietInk
    }
    // Widths below are measured on these transformed strings, not on the raw group fields, so the
    // layout choice matches the text that is actually drawn.
    val title = TimeText.keptWhole(group.title)
    // Null when the group has no countdown, which removes both the countdown Text and its width
    // from the fit test.
    val countdown = group.countdown?.let { "(${TimeText.keptWhole(it)})" }
    // An empty detail becomes null so that no stray " · " is left. For example, detail "" and
    // aside "Gate 4" join to "Gate 4". When both are missing, the joined string is empty.
    val meta = TimeText.keptWhole(
        listOf(group.detail.ifEmpty { null }, group.aside).filterNotNull().joinToString(" · "),
    )

    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 2.dp)
            // One merged heading for the whole group band.
            .semantics(mergeDescendants = true) {
                heading()
                // The spoken form is joined with commas and prefers group.spoken, rather than the
                // visible " · " separators and bracketed countdown.
                contentDescription = group.spokenHeader()
            }
            .testTag(FgTags.railHeader(group.id)),
    ) {
        // The ring's start padding is railX minus half the dot size, so its centre lands on railX.
        // For example, railX 10dp and dotSize 12dp give a 4dp padding.
        Box(Modifier.width(RailMetrics.gutter)) {
            RailRing(
                dot,
                Modifier.padding(
                    start = RailMetrics.railX - RailMetrics.dotSize / 2f,
                    top = RailMetrics.dotTop,
                ),
            )
        }

        // Three levels:
        // Level A: title + countdown + single-line meta on one Row.
        // Level B: Column of [Row(title + countdown), meta]
        // Level C: Column of [title, countdown, meta]
        BoxWithConstraints(Modifier.weight(1f)) {
            // These must equal the 4.dp and 5.dp start paddings used below. If they did not, a row
            // could be judged to fit and then be clipped.
            val paddingPx = with(density) { 4.dp.roundToPx() }
            val summaryPadding = with(density) { 5.dp.roundToPx() }

            // Single-line width of a text in pixels.
            fun w(s: String, st: TextStyle): Int =
                measurer.measure(AnnotatedString(s), st, softWrap = false, maxLines = 1).size.width

            val titleWidth = w(title, FgType.label15Bold)
            // Includes the countdown's 4.dp start padding, and is 0 when there is no countdown.
            val countdownWidth = countdown?.let { paddingPx + w(it, FgType.body13) } ?: 0
            // Mirrors level A's two Texts: the "·" with its 5.dp padding, then the meta with its
            // own 5.dp padding.
            val metaWidth = if (meta.isEmpty()) 0 else {
                w("·", FgType.caption12) + summaryPadding +
                    summaryPadding + w(meta, FgType.caption12)
            }
            val headWidth = titleWidth + countdownWidth
            // The box has weight(1f), so this is the width left after the gutter.
            val availPx = constraints.maxWidth
            // For example, with 300px available, a 120px title and a 54px countdown give a head of
            // 174px. A meta of 130px makes 304px, so level A fails. Level B still fits because 174
            // ≤ 300.
            val levelAFits = headWidth + metaWidth <= availPx
            val levelBFits = headWidth <= availPx

            // The first matching branch wins. When even the title and countdown exceed the width,
            // level C is used.
            when {
                levelAFits -> {
                    // alignByBaseline lines up the 15, 13 and 12 styles on a shared text baseline
                    // instead of their tops.
                    Row { // Level A: single row, meta single-line
                        Text(
                            title,
                            color = titleColour,
                            style = FgType.label15Bold,
                            maxLines = 1,
                            softWrap = false,
                            modifier = Modifier.alignByBaseline(),
                        )
                        // This Text's 4.dp padding matches the paddingPx counted in
                        // countdownWidth.
                        if (countdown != null) {
                            Text(
                                countdown,
                                color = muted,
                                style = FgType.body13,
                                maxLines = 1,
                                softWrap = false,
                                modifier = Modifier
                                    .padding(start = 4.dp)
                                    .alignByBaseline(),
                            )
                        }
                        // Only the meta's width is tested in this branch, so the separator and
                        // meta appear only when meta is non-empty.
                        if (meta.isNotEmpty()) {
                            Text(
                                "·",
                                color = muted,
                                maxLines = 1,
                                style = FgType.caption12,
                                modifier = Modifier
                                    .padding(start = 5.dp)
                                    .alignByBaseline(),
                            )
                            Text(
                                meta,
                                color = muted,
                                style = FgType.caption12,
                                maxLines = 1,
                                softWrap = false,
                                modifier = Modifier
                                    .padding(start = 5.dp)
                                    .alignByBaseline(),
                            )
                        }
                    }
                }
                // The title and countdown still fit on one line here, while the meta gets its own
                // line with no maxLines, so it wraps rather than being cut.
                levelBFits -> {
                    // Level B: Column with [Row(title + countdown)], then meta
                    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Row { // title + countdown
                            Text(
                                title,
                                color = titleColour,
                                style = FgType.label15Bold,
                                maxLines = 1,
                                softWrap = false,
                                modifier = Modifier.alignByBaseline(),
                            )
                            if (countdown != null) {
                                Text(
                                    countdown,
                                    color = muted,
                                    style = FgType.body13,
                                    maxLines = 1,
                                    softWrap = false,
                                    modifier = Modifier
                                        .padding(start = 4.dp)
                                        .alignByBaseline(),
                                )
                            }
                        }
                        // There is no separator dot in this branch, since the meta starts its own
                        // line.
                        if (meta.isNotEmpty()) {
                            Text(
                                meta,
                                color = muted,
                                style = FgType.caption12,
                            )
                        }
                    }
                }
                else -> {
                    // Level C: three lines, no truncation.
                    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        // No maxLines or softWrap limits are set, so each text wraps freely inside
                        // the weighted width.
                        Text(title, color = titleColour, style = FgType.label15Bold)
                        countdown?.let { Text(it, color = muted, style = FgType.body13) }
                        if (meta.isNotEmpty()) Text(meta, color = muted, style = FgType.caption12)
                    }
                }
            }
        }
    }
}

/** The "show ended" fold button that reveals the groups that already ended. */
@Composable
fun RailFoldButton(
    count: Int,
    spanish: Boolean,
    onShowEnded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole row is the tap target and is at least 44dp tall. The tap calls onShowEnded.
    Row(modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp)
        .testTag("show-ended")
        .fgPressable(onClick = onShowEnded, press = FgPress.Dim)
        , verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(13.67f.dp), contentAlignment = Alignment.Center) {
            FgIcon(
                FgIcons.chevronDown,
                null,
                tint = FgTheme.palette.accent,
            )
        }
        Spacer(Modifier.width(6.dp))
        // The label comes from TimeText.showEnded, using the ended-group count and the language
        // flag.
        Text(
            TimeText.showEnded(count, spanish),
            color = FgTheme.palette.accent,
            style = FgType.label14Bold,
        )
    }
}

/**
 * The "it is now" marker between past and upcoming groups: a Maps-green dot,
 * the current time and a rule. Its spoken description carries the current time.
 */
@Composable
fun RailNowMarker(minute: Int, spanish: Boolean, modifier: Modifier = Modifier) {
    val accent = FgTheme.palette.mapsGreen
    // Computed during composition and captured by the semantics block below.
    val description = EventRowsText.nowSpoken(minute, spanish)
    Row(
        modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                testTag = "plan-now"
                contentDescription = description
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the same gutter and start padding as RailRing, so the green dot sits on the same x
        // as the header dots.
        Box(Modifier.width(RailMetrics.gutter)) {
            Canvas(Modifier
                .padding(start = RailMetrics.railX - RailMetrics.dotSize / 2f)
                .size(RailMetrics.dotSize)) {
                drawCircle(accent, size.minDimension / 2f, center)
            }
        }
        // Uses the same keptWhole transform as the header titles, in the same bold 15 style.
        Text(
            TimeText.keptWhole(EventRowsText.now(minute, spanish)),
            color = accent,
            style = FgType.label15Bold,
        )
        // The rule takes all remaining width after the time, with an 8dp gap, and is drawn as a
        // 2dp band of the accent colour.
        Box(Modifier
            .weight(1f)
            .padding(start = 8.dp)
            .height(2.dp)
            .background(accent))
    }
}
