/*
 * Compose controls that float over an event map. Callers pass in camera state as a
 * MapCameraReadout, a flag that switches text to Spanish, width limits and click callbacks, and
 * these controls keep no state of their own beyond remembered text layouts and color producers.
 * The panels share one look: FgTheme.palette colors on capsule or continuous shapes, with the same
 * shadow and stroke helpers. Much of the work is in semantics: the toggle segments expose their
 * full names and selection, the compass replaces its drawn content with a description and state,
 * and two composables act as polite live regions.
 */
package com.ixlevo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A 50 percent corner radius fully rounds the short sides of any box. It is shared by the north
 * toggle, the scale label and the list capsule.
 */
val MapCapsule = RoundedCornerShape(50)

/**
 * The north control: an orientation indicator followed by a two-segment toggle between true
 * north and grid north. Grid north is only on offer while Fulton is in view.
 */
@Composable
fun MapNorthControl(
    readout: MapCameraReadout,
    spanish: Boolean,
    onChoose: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.testTag("map-north-control"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator reads the same readout as the toggle, so the bearing and the north mode
        // are drawn from one snapshot.
        MapNorthIndicator(readout, spanish)
        val palette = FgTheme.palette
        Row(
            modifier =
                Modifier
                    .fgShadow(MapCapsule, FgShadows.mapControl)
                    .background(palette.panel, MapCapsule)
                    .fgStroke(MapCapsule, palette.rule, 1.dp, FgStroke.Centered)
                    .padding(2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // True north can always be chosen, and tapping it passes false, so the Boolean given
            // to onChoose means "grid north chosen".
            MapNorthSegment(
                letters = MapText.tn(spanish),
                name = MapText.trueNorth(spanish),
                selected = readout.trueNorth,
                available = true,
                tag = "map-north-true",
            ) { onChoose(false) }
            // Grid north can be chosen only while readout.fultonInView is true. A segment that is
            // already selected stays enabled through `available || selected`, so its accent
            // background does not switch to the disabled look.
            MapNorthSegment(
                letters = MapText.gn(spanish),
                name = MapText.gridNorth(spanish),
                selected = readout.gridNorth,
                available = readout.fultonInView,
                tag = "map-north-grid",
            ) { onChoose(true) }
        }
    }
}

/**
 * One half of the north control. The letters are shown, the full name is semantic. Tapping the
 * selected segment does nothing.
 */
@Composable
private fun MapNorthSegment(
    letters: String,
    name: String,
    selected: Boolean,
    available: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val palette = FgTheme.palette
    // The 44dp square is the touch target for each segment, whatever the letter width.
    Box(
        modifier =
            Modifier
                .size(44.dp)
                .then(if (selected) Modifier.background(palette.accent, MapCapsule) else Modifier)
                .fgPressable(
                    onClick = { if (!selected) onClick() },
                    enabled = available || selected,
                    press = FgPress.Dim,
                )
                .semantics {
                    // Screen readers get the full name, such as "true north", while the screen
                    // shows only the short letters.
                    contentDescription = name
                    this.selected = selected
                }
                .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        FgFontScaleCap(1.353f) {
            // The producer is rebuilt whenever selected, palette or available changes. Selected
            // wins over available, so a selected segment shows onAccent even when unavailable. An
            // unselected grid segment with Fulton out of view gets palette.rule.
            val ink = remember(selected, palette, available) {
                ColorProducer {
                    when {
                        selected -> palette.onAccent
                        available -> palette.muted
                        else -> palette.rule
                    }
                }
            }
            // Step-based auto sizing shrinks the letters from 15sp toward 9sp until one unwrapped
            // line fits the 44dp box.
            BasicText(
                text = letters,
                style = FgType.label15Bold,
                softWrap = false,
                maxLines = 1,
                color = ink,
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = 15.sp),
            )
        }
    }
}

/**
 * A compass needle for the gesture axis: an "N" under a triangular head, rotated with the
 * camera bearing.
 */
@Composable
private fun MapNorthIndicator(readout: MapCameraReadout, spanish: Boolean) {
    val palette = FgTheme.palette
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // The "N" is measured once per density and measurer. Recompositions caused by bearing changes
    // reuse the layout, and only the orientation string is recomputed.
    val glyph = remember(density, measurer) {
        measurer.measure(text = "N", style = FgType.northMark(density))
    }
    val orientation = readout.orientationValue(spanish)
    Box(
        modifier =
            Modifier
                .size(32.dp)
                .fgShadow(CircleShape, FgShadows.mapControl)
                .background(palette.panel, CircleShape)
                .fgStroke(CircleShape, palette.rule, 1.dp, FgStroke.Centered)
                .testTag("map-orientation")
                .clearAndSetSemantics {
                    // The drawn "N" and head are hidden from accessibility. The node announces
                    // only the orientation label plus the current orientation as its state.
                    contentDescription = MapText.orientation(spanish)
                    stateDescription = orientation
                },
    ) {
        val color = palette.accent
        Canvas(
            modifier =
                Modifier
                    .size(32.dp)
                    .graphicsLayer { rotationZ = MapNorth.indicatorRotation(readout.bearing).toFloat() },
        ) {
            // The baseline is placed letterHeight/2 below center, which centers a letter of that
            // height vertically. At density 1, letterHeight is 10.052px and the baseline sits
            // about 5.03px below center.
            val letterHeight = 14.dp.toPx() * 0.718f
            drawText(
                textLayoutResult = glyph,
                color = color,
                topLeft =
                    Offset(
                        x = center.x - glyph.size.width / 2f,
                        y = center.y + letterHeight / 2f - glyph.firstBaseline,
                    ),
            )
            // The head is centered 10.5dp above the canvas center. At density 2 on the 32dp
            // canvas, center.y is 32px and extent is 11px. The tip is at y 6px, and the base runs
            // at y 16px from x−8px to x+8px.
            val extent = center.y - 10.5.dp.toPx()
            val blockHalf = 4.dp.toPx()
            val shoulder = 2.5.dp.toPx()
            val head =
                Path().apply {
                    moveTo(center.x, extent - shoulder)
                    lineTo(center.x + blockHalf, extent + shoulder)
                    lineTo(center.x - blockHalf, extent + shoulder)
                    close()
                }
            // The head is drawn after the letter, so it paints over the letter if they overlap.
            drawPath(head, color)
        }
    }
}

/** The current viewport width, shown in a capsule. */
@Composable
fun MapScaleLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    val palette = FgTheme.palette
    // The outer 7.5dp padding comes before testTag, so the tagged bounds exclude it. The merge
    // makes the label read as a single node.
    Box(
        modifier =
            modifier
                .padding(7.5.dp)
                .testTag("map-visible-width")
                .semantics(mergeDescendants = true) {}
                .padding(0.4.dp),
    ) {
        // Background and stroke sit on the Text itself, so the capsule hugs the single unwrapped
        // line.
        Text(
            text = text,
            modifier =
                Modifier
                    .background(palette.panel, MapCapsule)
                    .fgStroke(MapCapsule, palette.rule, 1.dp, FgStroke.Centered)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            color = palette.ink,
            softWrap = false,
            maxLines = 1,
            style = FgType.caption11,
        )
    }
}

/** Return to the list. The maximum width belongs to the caller. */
@Composable
fun MapShowListCapsule(
    enabled: Boolean,
    description: String,
    spanish: Boolean,
    maxWidth: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = FgTheme.palette
    // The disabled state is shown only through the muted ink on the icon and label. The panel
    // colors stay the same.
    val ink = if (enabled) palette.accent else palette.muted
    // The width cap comes from the caller, and the 48dp minimum height keeps the tap target
    // usable. The merged semantics combine the unlabeled icon and the text under the caller's
    // description.
    Row(
        modifier =
            modifier
                .widthIn(max = maxWidth)
                .heightIn(min = 48.dp)
                .fgShadow(MapCapsule, FgShadows.mapControl)
                .background(palette.panel, MapCapsule)
                .fgStroke(MapCapsule, palette.rule, 1.dp, FgStroke.Centered)
                .fgPressable(onClick = onClick, enabled = enabled, press = FgPress.Dim)
                .testTag("map-show-list")
                .semantics(mergeDescendants = true) { contentDescription = description }
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses requiredSize(20dp) inside a 16dp box. It overflows the box by 2dp on each
        // side, centered, while the row spacing is measured from 16dp.
        Box(
            modifier = Modifier.size(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            FgIcon(FgIcons.list, null, modifier = Modifier.requiredSize(20.dp), tint = ink)
        }
        // The label may wrap to a second line when maxWidth is tight.
        Text(text = MapText.showList(spanish), color = ink, maxLines = 2, style = FgType.label15Bold)
    }
}

/** Map data attribution. When interactive, each label opens its link. */
@Composable
fun MapAttribution(
    spanish: Boolean,
    maxWidth: Dp,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
) {
    val palette = FgTheme.palette
    val context = LocalContext.current
    // FlowRow wraps the labels onto further lines once they exceed maxWidth. Lines are spaced 2dp
    // apart and items 6dp apart.
    FlowRow(
        modifier =
            modifier
                .widthIn(max = maxWidth)
                .background(palette.panel, FgContinuousShape(10.dp))
                .fgStroke(FgContinuousShape(10.dp), palette.rule, 1.dp, FgStroke.Inside)
                .testTag("map-attribution")
                .padding(
                    horizontal = 8.dp,
                    vertical = 5.dp,
                ),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each attribution entry is destructured into the visible label, the link target and the
        // spoken description.
        MapText.attribution(spanish).forEach { (label, url, description) ->
            Text(
                text = label,
                modifier =
                    Modifier
                        .then(
                            if (interactive) {
                                // The label becomes pressable only when interactive. openLink
                                // receives the language flag along with the context and url.
                                Modifier.fgPressable(
                                    onClick = { openLink(context, url, spanish) },
                                    press = FgPress.Dim,
                                )
                            } else {
                                // A non-interactive label keeps its underline and description but
                                // has no click handling.
                                Modifier
                            },
                        )
                        .semantics { contentDescription = description },
                color = palette.muted,
                textDecoration = TextDecoration.Underline,
                softWrap = false,
                maxLines = 1,
                style = FgType.caption11,
            )
        }
    }
}

/** A notice on the map, announced politely when it changes. */
@Composable
fun MapOfflineNotice(
    text: String,
    modifier: Modifier = Modifier,
) {
    val palette = FgTheme.palette
    // A polite live region announces changed content after current speech instead of interrupting
    // it.
    Box(
        modifier =
            modifier
                .background(palette.action, FgContinuousShape(12.dp))
                .semantics { liveRegion = LiveRegionMode.Polite }
                .padding(12.dp),
    ) {
        Text(text = text, color = palette.ink, style = FgType.body14)
    }
}

/** A one-dp live region that politely announces its text. */
@Composable
fun MapAnnouncer(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The 1dp box draws nothing. Its contentDescription carries the text, so changing the text
    // triggers a polite announcement without any visible change.
    Box(
        modifier =
            modifier.size(1.dp).semantics {
                liveRegion = LiveRegionMode.Polite
                contentDescription = text
            },
    )
}
