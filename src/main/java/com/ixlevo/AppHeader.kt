package com.ixlevo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The app header: **wordmark · EN|ES pair · gear**.
 *
 * - Wordmark per language, aspect-fit and height-capped.
 * - **Selected segment**: `accent` fill, `onAccent` text. **Unselected**:
 *   `controlSurface` fill, `ink` text.
 * - Gear: tap opens settings; long-press opens a menu with **Map for today** and
 *   **All settings**.
 * - Accessibility-size layout: the pair and gear stack BELOW the wordmark, with a
 *   flexible spacer between them.
 */
@Composable
fun AppHeader(
    spanish: Boolean,
    onLanguage: (Boolean) -> Unit,
    onSettings: () -> Unit,
    onMapForToday: () -> Unit,
    rise: MapRiseState,
    modifier: Modifier = Modifier,
) {
    val p = FgTheme.palette
    val accessibility = fgAccessibilitySize()
    // riseCollapse comes first, so the collapse clips and fades the background, hairline and
    // padding along with the content.
    val headerModifier = modifier
        .then(Modifier.riseCollapse(rise))
        .fillMaxWidth()
        .background(p.header)
        .hairline(edge = FgEdge.Bottom, color = p.rule)
        .padding(horizontal = 24.dp, vertical = 16.dp)
    if (!accessibility) {
        // Standard size: wordmark | trailing controls, vertically centered.
        Row(
            modifier = headerModifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The wordmark slot takes the remaining width, leaving room for the
            // language pair and gear.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(WORDMARK_HEIGHT),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The end padding keeps the glyph clear of the language pair when the weighted
                // slot is narrow.
                WordmarkBox(spanish, modifier = Modifier.padding(end = 16.dp))
            }
            LanguagePair(spanish, onLanguage)
            Gear(spanish, onSettings, onMapForToday)
        }
    } else {
        // Accessibility size: wordmark on top, pair + gear below.
        Column(
            modifier = headerModifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The column has no weight, so the slot fills the width up to the 154 dp cap and sits
            // at the start edge.
            WordmarkBox(spanish, modifier = Modifier)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LanguagePair(spanish, onLanguage)
                // Flexes to push the gear to the trailing edge, with a small minimum gap.
                Spacer(Modifier.weight(1f).widthIn(min = 4.dp))
                Gear(spanish, onSettings, onMapForToday)
            }
        }
    }
}

/** The localized wordmark slot: centered, width-capped at [WORDMARK_MAX_WIDTH] and
 * height-capped at [WORDMARK_HEIGHT], with the image aspect-fit inside. */
@Composable
private fun WordmarkBox(spanish: Boolean, modifier: Modifier) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .widthIn(max = WORDMARK_MAX_WIDTH)
            .fillMaxWidth()
            .height(WORDMARK_HEIGHT),
    ) {
        Image(
            painter = painterResource(if (spanish) R.drawable.fg_wordmark_es else R.drawable.fg_wordmark_en),
            contentDescription = HeaderText.wordmark(spanish),
            modifier = Modifier
                .testTag("fulton-grid-wordmark")
                .height(WORDMARK_HEIGHT)
                .aspectRatio(WORDMARK_ASPECT, matchHeightConstraintsFirst = true),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(FgTheme.palette.wordmark),
        )
    }
}

/** The segmented EN | ES pair. Selected = `accent` fill + `onAccent`; unselected =
 * `controlSurface` fill + `ink`. Each segment is exposed with `Role.Tab`.
 */
@Composable
private fun LanguagePair(spanish: Boolean, onLanguage: (Boolean) -> Unit) {
    val p = FgTheme.palette
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier.selectableGroup()
            .fgStroke(RectangleShape, p.rule, 1.dp, FgStroke.Centered),
    ) {
        LanguageButton(
            label = "EN",
            description = "English",
            tag = "language-en",
            selected = !spanish,
            onClick = { if (spanish) onLanguage(false) },
        )
        LanguageButton(
            label = "ES",
            description = "Español",
            tag = "language-es",
            selected = spanish,
            onClick = { if (!spanish) onLanguage(true) },
        )
    }
}

@Composable
private fun LanguageButton(
    label: String,
    description: String,
    tag: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val p = FgTheme.palette
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .testTag(tag)
            .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
            .background(if (selected) p.accent else p.controlSurface)
            // No pressed effect; the selected fill is the feedback.
            .fgPressable(onClick = onClick, press = FgPress.None, role = Role.Tab)
            .clearAndSetSemantics {
                contentDescription = description
                this.selected = selected
            }
            .padding(horizontal = 12.dp),
    ) {
        val type = FgType.label13Bold
        Text(
            label,
            color = if (selected) p.onAccent else p.ink,
            softWrap = false,
            maxLines = 1,
            style = type,
        )
    }
}

/**
 * The trailing settings control. Tap opens settings; long-press (with a haptic) opens
 * an `FgMenu` offering map for today and all settings.
 */
@Composable
private fun Gear(
    spanish: Boolean,
    onSettings: () -> Unit,
    onMapForToday: () -> Unit,
) {
    // Menu visibility is local to this composable and survives recomposition but not leaving
    // composition.
    var menuOpen by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(44.dp)
            .testTag("premium-settings")
            .fgPressable(
                onClick = onSettings,
                press = FgPress.Dim,
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    menuOpen = true
                },
                label = HeaderText.quickSwitches(spanish),
            )
            .semantics { contentDescription = HeaderText.settings(spanish) },
    ) {
        // The icon has no description because the Box above already sets the settings description.
        FgIcon(FgIcons.gear, null, tint = FgTheme.palette.ink)

        // Long-press menu: both intents.
        FgMenu(
            expanded = menuOpen,
            onDismiss = { menuOpen = false },
            content = {
                item(
                    label = HeaderText.mapForToday(spanish),
                    trailingIcon = FgIcons.map,
                    tag = "settings-menu-map-today",
                    onClick = onMapForToday,
                )
                item(
                    label = HeaderText.allSettings(spanish),
                    trailingIcon = FgIcons.gear,
                    tag = "settings-menu-all",
                    onClick = onSettings,
                )
            },
        )
    }
}

/** The wordmark glyph height and slot height. */
private val WORDMARK_HEIGHT = 52.dp

/** The maximum width of the wordmark slot. */
private val WORDMARK_MAX_WIDTH = 154.dp

/** The wordmark aspect ratio (width / height). */
private const val WORDMARK_ASPECT = 2.7437196f

fun Modifier.riseCollapse(rise: MapRiseState): Modifier = composed {
    // While the header is risen away (fraction > 0) it is clipped, hidden from
    // accessibility and swallows all touches. The layout shrinks the height and fades
    // the content by the rise fraction, reading it only in the layout phase.
    val isHidden by remember(rise) { derivedStateOf { rise.fraction > 0f } }
    // At fraction 0 there is no guard, so the header keeps its normal clipping, semantics and
    // touch handling.
    val guard = if (isHidden) {
        Modifier
            .clipToBounds()
            .clearAndSetSemantics {}
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass consumes every change before any child sees it. The
                        // loop ends only when the guard leaves composition and its coroutine is
                        // cancelled.
                        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                    }
                }
            }
    } else Modifier
    guard.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // Clamping keeps h between 0 and the measured height, even if the fraction overshoots
        // either way.
        val f = rise.fraction.coerceIn(0f, 1f)
        // The measured height shrinks by the rise fraction. For example, an 84 px header at
        // fraction 0.25 reports h = 63 and is placed at y = -21, so its top slides out of view
        // while the bottom edge stays put.
        val h = (placeable.height * (1f - f)).roundToInt()
        layout(placeable.width, h) {
            // Alpha is applied in the placement layer, so fading only redraws the layer and never
            // triggers a recomposition.
            placeable.placeWithLayer(0, h - placeable.height) { alpha = 1f - f }
        }
    }
}
