package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// The map marker layer and the marker bodies (disc, pill and the capsules below them).

@Composable
fun MapMarkerLayer(
    markers: List<MarkerUi>,
    /** Read inside the placement pass, so camera changes re-place the markers without recomposing them. */
    frame: () -> Int,
    anchorPx: (MarkerUi) -> Offset?,
    modifier: Modifier = Modifier,
    content: @Composable (MarkerUi) -> Unit,
) {
    // Every marker is measured unconstrained and centred on its screen anchor plus its own offset.
    val measurePolicy = remember(markers, frame, anchorPx) {
        // The policy is rebuilt whenever a new list or lambda instance arrives, so callers that
        // pass fresh lambdas on every recomposition rebuild it each time.
        MeasurePolicy { measurables, incoming ->
            val measured = measurables.map { it.measure(Constraints()) }
            layout(incoming.maxWidth, incoming.maxHeight) {
                // The returned value is discarded; the call only registers the read in the
                // placement scope, so a new frame value re-runs placement alone.
                frame()
                measured.forEachIndexed { i, p ->
                    val ui = markers.getOrNull(i) ?: return@forEachIndexed
                    // A marker with no screen anchor is still measured but never placed, so it
                    // does not show.
                    val anchor = anchorPx(ui) ?: return@forEachIndexed
                    // Offsets are in dp and are scaled to pixels here, e.g. y = 10 at density 2.5
                    // gives 25px.
                    val dyPt = (ui.offset.y * density).toFloat()
                    val dx = (ui.offset.x * density).toFloat()
                    // Subtracting half the size centres the body, e.g. anchor x 100, dx 0, width
                    // 48 places the left edge at 76.
                    p.place((anchor.x + dx - p.width / 2f).roundToInt(), (anchor.y + dyPt - p.height / 2f).roundToInt())
                }
            }
        }
    }
    Layout(
        content = { markers.forEach { m -> key(m.id) { content(m) } } },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

/** The marker's touchable body — geometry is the host's measure (see [MapMarkerLayer]). */
@Composable
fun MapMarker(
    marker: MarkerUi,
    spanish: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    Column(
        modifier = Modifier
            .graphicsLayer { if (selected) { scaleX = 1.06f; scaleY = 1.06f } }
            // A long press gives haptic feedback, then selects like a tap.
            .fgPressable(
                press = FgPress.Dim,
                label = MapText.seeTheList(spanish),
                onClick = onSelect,
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onSelect()
                },
            )
            .testTag(marker.tag)
            .clearAndSetSemantics {
                // This yields "description, value" when a linked number exists, otherwise the
                // description alone.
                contentDescription = marker.description +
                    // The linked event number is appended only when there is one.
                    marker.linkedNumber?.let { ", " + EventMapLinkRows.value(it, selected, spanish) }.orEmpty()
                this.selected = selected
            },
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val approximate = marker.cluster.hasApproximateLocation
        // A single-event marker shows a disc; any other marker shows the count pill.
        if (marker.single) {
            MarkerDisc(marker.category, marker.phase, approximate)
        } else {
            MarkerPill(marker.countText, marker.phase, approximate, marker.pillW, marker.pillH)
        }
        // Capsules below the body: linked number, label, countdown.
        marker.linkedNumber?.let { number -> MarkerCapsule("#$number", FgType.caption11Bold) }
        marker.label?.let { MarkerCapsule(it, FgType.caption11Bold) }
        marker.countdown?.let { countdown ->
            MarkerCapsule(
                text = countdown.label(spanish),
                style = FgType.caption11Bold.copy(fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * Marker rim color: `ink` in Dark, 20% black when past, `ink` when hollow, otherwise the phase color at 50%
 * (left translucent for approximate locations, composited over the fill otherwise).
 */
private fun edgeColor(palette: FgPalette, phase: MapDatePhase?, hollow: Boolean, fill: Color, approximate: Boolean): Color {
    // UNKNOWN is drawn as past; a null phase falls through to the later rim.
    val past = phase == MapDatePhase.PAST || phase == MapDatePhase.UNKNOWN
    val later = if (phase == MapDatePhase.TODAY) palette.accent else palette.markerLater
    return when {
        // Branch order matters: Dark wins over past, and past wins over hollow.
        palette.isDark -> palette.ink
        past -> Color.Black.copy(alpha = 0.20f)
        hollow -> palette.ink
        approximate -> later.copy(alpha = 0.50f)
        else -> later.copy(alpha = 0.50f).compositeOver(fill)
    }
}

/** Dash pattern (3dp on, 2dp off) for the rim of approximate-location markers. */
private fun DrawScope.dashed(): PathEffect =
    PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx()))

/** Single-event disc — solid when today or later, hollow with a thicker rim when future, muted when past. */
@Composable
private fun MarkerDisc(category: Category, phase: MapDatePhase?, approximate: Boolean) {
    val palette = FgTheme.palette
    val today = phase == MapDatePhase.TODAY
    val future = phase == MapDatePhase.FUTURE
    val past = phase == MapDatePhase.PAST || phase == MapDatePhase.UNKNOWN
    // A null phase gets none of the three flags and falls to markerLater.
    val fill = when {
        today -> palette.markerGlass
        future -> palette.hollowMarkerFill
        past -> palette.background
        else -> palette.markerLater
    }
    val glyph = when {
        past -> palette.markerFaded
        future -> palette.ink
        else -> palette.onAccent
    }
    val edge = edgeColor(palette, phase, future, fill, approximate)
    // Future discs always get the 3dp rim, even when approximate.
    val strokeDp = when { future -> 3f; approximate -> if (palette.isDark) 1.5f else 1f; else -> 1f }
    val accent = palette.accent
    // Today: 58dp body with an extra accent ring outside the disc.
    Box(
        modifier = Modifier
            .size(if (today) 58.dp else 48.dp)
            // Fill behind the glyph, rim drawn over it.
            .drawBehind { drawCircle(color = fill, radius = 24.dp.toPx(), center = center) }
            .drawWithContent {
                drawContent() // the glyph
                // The 24dp rim sits on the edge of the 48dp disc, so half of its stroke width
                // extends beyond the disc.
                drawCircle(
                    color = edge,
                    radius = 24.dp.toPx(),
                    center = center,
                    style = Stroke(
                        strokeDp.dp.toPx(),
                        pathEffect = if (approximate) dashed() else null,
                    ),
                )
                // The 29dp ring is centred on the edge of the 58dp box, so half of its 2.5dp
                // stroke lies outside the bounds.
                if (today) drawCircle(
                    color = accent,
                    radius = 29.dp.toPx(), // outside the disc
                    center = center,
                    style = Stroke(2.5f.dp.toPx()),
                )
            },
        contentAlignment = Alignment.Center,
    ) { CategoryGlyph(category, 22.dp, glyph) }
}

/** Count-pill body: a plus icon and the count, with a capsule fill and rim. */
@Composable
private fun MarkerPill(count: String, phase: MapDatePhase?, approximate: Boolean, w: Double, h: Double) {
    val palette = FgTheme.palette
    val today = phase == MapDatePhase.TODAY
    val past = phase == MapDatePhase.PAST || phase == MapDatePhase.UNKNOWN
    val fill = when { today -> palette.markerGlass; past -> palette.background; else -> palette.markerLater }
    // Unlike the disc, a pill that is not past or today takes markerGlyph rather than ink.
    val glyph = when { past -> palette.markerFaded; today -> palette.onAccent; else -> palette.markerGlyph }
    // A pill is never hollow, so future pills use the phase rim color.
    val edge = edgeColor(palette, phase, false, fill, approximate)
    val strokeDp = if (approximate && palette.isDark) 1.5f else 1f
    Box(
        modifier = Modifier
            .size(w.dp, h.dp)
            // Same fill-before-stroke split as the disc; corners are half the height.
            .drawBehind { drawRoundRect(color = fill, cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.height / 2f)) }
            .drawWithContent {
                drawContent() // the plus + count
                // A corner radius of half the height gives fully round ends at any width.
                val r = androidx.compose.ui.geometry.CornerRadius(size.height / 2f)
                drawRoundRect(
                    color = edge,
                    cornerRadius = r,
                    style = Stroke(strokeDp.dp.toPx(), pathEffect = if (approximate) dashed() else null),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // requiredSize overrides the 18dp slot, so the 24dp icon spills 3dp past each side,
            // centred.
            Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                // The icon is drawn larger than its 18dp slot.
                FgIcon(
                    FgIcons.plus,
                    contentDescription = null,
                    tint = glyph,
                    modifier = Modifier.requiredSize(24.dp),
                )
            }
            Text(count, color = glyph, softWrap = false, maxLines = 1, style = FgType.plusPill)
        }
    }
}

/** Capsule below a marker (number, label or countdown): `panel` fill with a `rule` stroke. */
@Composable
private fun MarkerCapsule(text: String, style: TextStyle) {
    val palette = FgTheme.palette
    Text(
        text,
        modifier = Modifier
            .background(palette.panel, MapCapsule)
            .fgStroke(MapCapsule, palette.rule, 1.dp, FgStroke.Centered)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = palette.ink,
        softWrap = false,
        maxLines = 1,
        style = style,
    )
}
