/*
 * Builds the chrome for a full-screen settings sheet and a segmented picker in Compose. NavSheet
 * records where its outer box sits in the root and uses that offset to fade a scrim drawn behind
 * everything. It then stacks SheetBar above a content area weighted to take the remaining height.
 * SheetBar layers a centered title, an optional back capsule and a done capsule in one
 * fixed-height box. FgSegmented measures every label once, sizes a shared thumb to the widest one,
 * and animates the thumb to the selected index, while each equal-width segment reports its own
 * selection.
 */
package com.ixlevo

import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/** Sheet bar title and done label style. */
val NavBarText: TextStyle = FgType.label17Bold

/** Navigation row title style. */
val NavRowTitle: TextStyle = FgType.label17Bold

/** Segmented control segment label style. */
private val SegmentText: TextStyle = FgType.label13Bold

/**
 * Full-screen modal nav sheet: a bar with a centered title, an optional back
 * chevron capsule on the left and a done capsule on the right, above the page
 * content. Behind it a scrim fades out as the sheet moves down.
 */
@Composable
fun NavSheet(
    paneTitle: String,
    title: String?,
    doneLabel: String,
    onDone: () -> Unit,
    doneTag: String?,
    onBack: (() -> Unit)? = null,
    backLabel: String? = null,
    content: @Composable () -> Unit,
) {
    val palette = FgTheme.palette
    // vertical position of the sheet in the root, clamped at 0
    val sheetTop = remember { mutableFloatStateOf(0f) }
    val sheetScrim = palette.sheetScrim
    // onGloballyPositioned writes sheetTop and drawBehind reads it, so when the sheet moves only
    // the scrim is redrawn and nothing recomposes. The rect is drawn at -sheetTop so it stays
    // pinned to the top of the root while the box slides down.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { sheetTop.floatValue = it.positionInRoot().y.coerceAtLeast(0f) }
            .drawBehind {
                // scrim alpha shrinks as the sheet slides down, drawn over the whole screen
                val height = size.height
                // The alpha factor is the share of the height still on screen. With height 800 and
                // sheetTop 200 it is 1 - 0.25 = 0.75, and at 800 or more it clamps to 0. A zero
                // height takes the else branch, which avoids dividing by zero and draws the full
                // scrim.
                val swipeProgress = if (height > 0f) {
                    (1f - sheetTop.floatValue / height).coerceIn(0f, 1f)
                } else {
                    1f
                }
                drawRect(
                    color = sheetScrim.copy(alpha = sheetScrim.alpha * swipeProgress),
                    topLeft = Offset(0f, -sheetTop.floatValue),
                    size = size,
                )
            }
            .fgBlockTouchesBelow(),
    ) {
        // a 38pt top radius
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .clip(FgContinuousShape(38.dp, corners = setOf(FgCorner.TopStart, FgCorner.TopEnd)))
                .background(palette.sheetBar)
                .semantics { this.paneTitle = paneTitle },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The bar has a fixed 74dp height, and the weight(1f) box below gets whatever height
            // the Column has left.
            SheetBar(title, doneLabel, onDone, doneTag, onBack, backLabel)
            // The bottom navigation inset is applied before the background, so the strip behind
            // the navigation bar shows the Column's sheetBar color. The horizontal inset comes
            // after the background and grain, so those span the full width while only the content
            // is inset.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                    .background(palette.background)
                    .paperGrain()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
            ) { content() }
        }
    }
}

/**
 * Lays out the bar in one Box with fixed height. The title, back capsule and done capsule are each
 * placed by align against the same edges, so none of them pushes the others around.
 */
@Composable
private fun SheetBar(
    title: String?,
    doneLabel: String,
    onDone: () -> Unit,
    doneTag: String?,
    onBack: (() -> Unit)?,
    backLabel: String?,
) {
    val p = FgTheme.palette
    FgFontScaleCap(maxScale = 1.353f) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(74.dp)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
    ) {
        if (title != null) {
            // The title is padded the same 104dp on both sides, so it stays centered whether or
            // not the back capsule is shown. That capsule sits at a 20dp inset, is 44dp wide and
            // ends at 64dp. Long titles are cut to one ellipsized line.
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 104.dp, top = 31.7.dp, end = 104.dp)
                    .semantics { heading() },
                color = p.sheetTitle,
                style = NavBarText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (onBack != null) {
            // This is only composed when onBack is given, and backLabel supplies its accessibility
            // description. The test tag is always settings-back.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 20.dp, start = 20.dp)
                    .size(44.dp)
                    .fgGlassShadow(CircleShape)
                    .fgGlassRim(CircleShape, FgGlassRim.Capsule)
                    .clip(CircleShape)
                    .background(p.glassCapsule)
                    .fgPressable(onClick = onBack, press = FgPress.Dim)
                    .semantics { contentDescription = backLabel ?: "" }
                    .testTag("settings-back"),
                contentAlignment = Alignment.Center,
            ) {
                FgIcon(FgIcons.chevronLeft, null, Modifier.size(12.dp, 18.dp), p.toolbarAccent)
            }
        }
        val capsule = RoundedCornerShape(50)
        // Modifier order matters here. The outer padding places the capsule, and height with
        // widthIn(min = 44.dp) sizes it. Clipping before background and fgPressable keeps both
        // inside the capsule shape. The trailing 16dp padding insets the label, so the capsule
        // grows with the label but is never narrower than a circle.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 20.dp, end = 20.dp)
                .height(44.dp)
                .widthIn(min = 44.dp)
                .fgGlassShadow(capsule)
                .fgGlassRim(capsule, FgGlassRim.Capsule)
                .clip(capsule)
                .background(p.glassCapsule)
                .fgPressable(onClick = onDone, press = FgPress.Dim)
                .then(if (doneTag != null) Modifier.testTag(doneTag) else Modifier)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The done label shares NavBarText with the title and is limited to one line.
            Text(doneLabel, color = p.toolbarAccent, style = NavBarText, maxLines = 1)
        }
    }
    }
}

/**
 * Segmented control over any options: a fixed-width thumb sized to the
 * longest label over a capsule track, sliding `index × (4 + thumbWidth)` with
 * FastOutSlowIn 250ms (snap under reduce motion); each segment is a
 * radio-button role node.
 */
@Composable
fun FgSegmented(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = FgTheme.palette
    val labelMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Labels are measured only when options or density change. maxOf throws on an empty list, so
    // at least one option is required; coerceIn with lastIndex -1 would also throw.
    val maxLabelW = remember(options, density) {
        with(density) {
            options.maxOf { labelMeasurer.measure(it, SegmentText, maxLines = 1).size.width }.toDp()
        }
    }
    // The thumb is the widest label plus 28dp, which leaves 14dp on each side of that label. Each
    // segment is the thumb plus 4dp. With a widest label of 60dp, the thumb is 88dp and a segment
    // is 92dp, so index 2 targets 184dp.
    val thumbW = maxLabelW + 28.dp
    val reduceMotion = fgReduceMotion()
    // Clamping keeps the thumb inside the track even when selected is out of range. The selected
    // flag further down compares the unclamped value.
    val index = selected.coerceIn(0, options.lastIndex)
    val target = (4.dp + thumbW) * index
    // With reduced motion, snap moves the thumb to the target in one frame instead of tweening.
    val thumbSpec: DurationBasedAnimationSpec<Dp> = if (reduceMotion) {
        snap()
    } else {
        tween(durationMillis = 250, easing = FastOutSlowInEasing)
    }
    // animateDpAsState restarts from the current position whenever target changes, so quick taps
    // retarget a thumb that is still moving.
    val thumbX by animateDpAsState(target, thumbSpec, label = "segment thumb")
    Box(
        modifier = modifier
            .height(44.dp)
            .selectableGroup(),
        contentAlignment = Alignment.Center,
    ) {
        // The track has no explicit width; it wraps the Row, giving options.size × (4dp + thumbW).
        // The 32dp height matches the 28dp thumb plus its 2dp padding on each side.
        Box(
            modifier = Modifier
                .height(32.dp)
                .clip(RoundedCornerShape(50))
                .background(p.segmentTrack),
        ) {
            // sliding thumb behind the segment labels
            Box(
                modifier = Modifier
                    .offset { IntOffset(thumbX.roundToPx(), 0) }
                    .padding(2.dp)
                    .width(thumbW)
                    .height(28.dp)
                    .clip(RoundedCornerShape(50))
                    .background(p.segmentThumb),
            )
            // The Row is composed after the thumb, so the labels draw on top of it.
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                // A tap only calls onSelect with the segment's position and does not change
                // anything locally. The thumb moves only when the caller passes the new index back
                // as selected. FgPress.None gives no press visual, since the sliding thumb is the
                // feedback.
                options.forEachIndexed { position, label ->
                    Box(
                        modifier = Modifier
                            .width(4.dp + thumbW)
                            .height(32.dp)
                            .fgPressable(
                                onClick = { onSelect(position) },
                                role = Role.RadioButton,
                                press = FgPress.None,
                            )
                            .semantics { this.selected = position == selected },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Each label is centered in a segment of the same width, so the widest
                        // label lines up inside the thumb with 14dp to spare on each side.
                        Text(label, color = p.segmentLabel, style = SegmentText, maxLines = 1)
                    }
                }
            }
        }
    }
}
