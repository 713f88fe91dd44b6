/*
 * Shows an anchored popup menu, or nothing at all while expanded is false. The caller's content
 * lambda runs against an anonymous FgMenuScope whose item and divider calls append FgMenuRow
 * values to a list. That list is then rendered in call order inside a Popup positioned by
 * FgMenuPosition. MenuItemRow draws each item and wraps its click so that onDismiss runs before
 * the item's own action. menuRim adds a 1dp stroke in light palettes; in dark palettes it layers
 * gradients and strokes whose brushes and outlines drawWithCache builds ahead of drawing.
 */
package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.ceil

// FgMenu -- an anchored popup list of items and 1px dividers over a continuous-cornered
// surface with a drop shadow and an edge rim. Rows are collected through an [FgMenuScope];
// tapping an item dismisses the menu and then runs that item's onClick.
private val MenuShape = FgContinuousShape(32.dp) // menu panel corner radius 32
/**
 * Used both as padding inside the popup and, converted to pixels, by FgMenuPosition, so both
 * places use the same amount of room.
 */
private val ShadowRoom = 16.dp   // room around the panel for the drop shadow
private val LeadingColumn = 29.7.dp   // width of the leading check-mark column

/**
 * The early return means the content lambda runs only while the menu is open, and the row list is
 * rebuilt on every recomposition.
 */
@Suppress("LongParameterList")
@Composable
fun FgMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: FgMenuScope.() -> Unit,
) {
    if (!expanded) return

    // A plain list rather than remembered state, since it is filled synchronously by content just
    // below before anything reads it.
    val rows = ArrayList<FgMenuRow>()
    // content is not composable, so it can only call item and divider; the order of those calls is
    // the order of the rows on screen.
    content(object : FgMenuScope {
        override fun item(
            label: String,
            trailingIcon: Int?,
            iconTint: Color?,
            checked: Boolean,
            tag: String?,
            supportingText: String?,
            onClick: () -> Unit,
        ) {
            // The scope's trailingIcon parameter is stored as the row's icon field, which
            // MenuItemRow draws after the label.
            rows +=
                FgMenuRow.Item(
                    label = label,
                    icon = trailingIcon,
                    iconTint = iconTint,
                    checked = checked,
                    tag = tag,
                    supportingText = supportingText,
                    onClick = onClick,
                )
        }

        override fun divider() {
            rows += FgMenuRow.Divider
        }
    })

    // Room for the drop shadow so the popup bounds don't clip it.
    val shadowRoom = with(LocalDensity.current) { ShadowRoom.roundToPx() }
    val palette = FgTheme.palette

    // The menu closes only when the caller sets expanded to false in onDismiss; the popup merely
    // reports the dismiss request.
    Popup(
        popupPositionProvider = FgMenuPosition(shadowRoom),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Box(modifier = Modifier.padding(ShadowRoom)) {
            // The caller's modifier comes first, and the shadow and rim come before clip, so the
            // rim strokes that reach past the panel edge are not clipped away. IntrinsicSize.Max
            // makes the widest row set the panel width, with 250dp as the floor.
            Column(
                modifier =
                    modifier
                        .fgShadow(MenuShape, FgShadows.menu)
                        .menuRim(palette.isDark, palette.menuRim)
                        .clip(MenuShape)
                        .background(palette.menuSurface)
                        .widthIn(min = 250.dp)
                        .width(IntrinsicSize.Max)
                        .padding(vertical = 10.dp),
            ) {
                for (row in rows) {
                    when (row) {
                        is FgMenuRow.Divider ->
                            Box(
                                modifier = Modifier.fillMaxWidth().height(1.dp).background(palette.rule),
                            )

                        is FgMenuRow.Item -> MenuItemRow(row, onDismiss)
                    }
                }
            }
        }
    }
}

// Light mode: a plain 1dp stroke inside the panel outline. Dark mode: a hand-drawn rim -- faint
// white sheen bands near the top and bottom, two dark shade strokes plus a grey edge stroke over
// the left and right corner columns, and thin lit bands along the very top and bottom edges.
private fun Modifier.menuRim(
    dark: Boolean,
    rim: Color,
): Modifier =
    if (!dark) {
        fgStroke(MenuShape, rim, 1.dp, FgStroke.Inside)
    } else {
        // The cache block builds paths, brushes and outlines before drawing, and onDrawWithContent
        // then only issues draw calls.
        drawWithCache {
            // The panel outline grown by delta on every side (shrunk for a negative delta).
            fun around(delta: Float): Outline {
                // Width and height each gain delta on both sides. The shape is not moved, so
                // callers translate by -delta to centre it on the panel.
                val grow = 2 * delta
                return MenuShape.createOutline(
                    Size((size.width + grow).coerceAtLeast(0f), (size.height + grow).coerceAtLeast(0f)),
                    layoutDirection,
                    this,
                )
            }

            val path =
                Path().apply {
                    // Turning any Outline variant into a Path lets clipPath below keep the sheen
                    // and lit bands inside the rounded outline.
                    when (val base = around(0f)) {
                        is Outline.Generic -> addPath(base.path)
                        is Outline.Rounded -> addRoundRect(base.roundRect)
                        is Outline.Rectangle -> addRect(base.rect)
                    }
                }
            val thin = 0.67.dp.toPx()
            val band = 1.5.dp.toPx()
            val h = size.height
            // Fraction of the height taken up by each continuous corner.
            val stop =
                if (h > 0f) {
                    (MenuShape.radius.toPx() * (1 + MenuShape.smoothing) / h).coerceIn(0f, 0.5f)
                } else {
                    // An empty panel skips the division. If radius times (1 + smoothing) comes to
                    // 80px, h = 400 gives a stop of 0.2, while h = 100 gives 0.8, clamped to 0.5
                    // so the top and bottom corner zones meet in the middle.
                    0f
                }

            // startY and endY are shifted by -offset so that, after translate(offset, offset), the
            // gradient spans panel y 0 to h exactly, with separate colours across the top corner
            // zone, the straight middle and the bottom corner zone.
            fun edgeBrush(offset: Float): Brush =
                Brush.verticalGradient(
                    0f to Color(0xFF4D4A4A),
                    0.3f * stop to Color(0xFF454242),
                    stop to Color(0xFF383434),
                    1f - stop to Color(0xFF383434),
                    1f - 0.3f * stop to Color(0xFF4A4646),
                    1f to Color(0xFF5A5656),
                    startY = -offset,
                    endY = h - offset,
                )

            // Same stop layout as edgeBrush, but the colour fades to alpha 0 at the very top and
            // bottom and is solid between stop and 1 - stop.
            fun shadeBrush(
                color: Color,
                offset: Float,
            ): Brush =
                Brush.verticalGradient(
                    0f to color.copy(alpha = 0f),
                    0.3f * stop to color.copy(alpha = 0.3f),
                    stop to color,
                    1f - stop to color,
                    1f - 0.3f * stop to color.copy(alpha = 0.3f),
                    1f to color.copy(alpha = 0f),
                    startY = -offset,
                    endY = h - offset,
                )

            val halfThin = thin / 2
            val shadeNear = -thin / 4
            val shadeFar = -thin * 3 / 4
            val edge = edgeBrush(halfThin)
            val nearShade = shadeBrush(Color(0xFF030303), shadeNear)
            val farShade = shadeBrush(Color(0xFF0C0B0B), shadeFar)
            // Shrunk by thin overall and translated by halfThin, a stroke of width thin centred on
            // this outline covers the band from 0 to thin inside the panel edge.
            val edgeOutline = around(-halfThin)
            // Grown by thin/2 overall and translated by -thin/4, a thin/2 stroke here covers 0 to
            // thin/2 just outside the panel edge.
            val nearOutline = around(-shadeNear)
            // Grown by 1.5 thin and translated by -3thin/4, a thin/2 stroke here covers thin/2 to
            // thin outside, beyond the near shade.
            val farOutline = around(-shadeFar)
            // The corner zone height is reused as the width of each side column; at stop 0.2 and h
            // = 400 that is 80px.
            val cornerWidth = stop * h
            val topLit = Brush.verticalGradient(listOf(Color(0xFF757271), Color.Transparent), 0f, band)
            val bottomLit = Brush.verticalGradient(listOf(Color.Transparent, Color(0xFF6E6969)), h - band, h)
            val sheenTop = 1.33.dp.toPx()
            val sheenBottom = 6.67.dp.toPx()
            val lowSheenTop = h - 9.dp.toPx()
            // ceil rounds the low sheen's end up to a whole pixel. On a short panel it can fall
            // above lowSheenTop, which the draw step coerces to a zero-height rect.
            val lowSheenBottom = ceil(h - band)
            val topSheen =
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.044f), Color.Transparent),
                    sheenTop,
                    sheenBottom,
                )
            val bottomSheen =
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = 0.049f)),
                    lowSheenTop,
                    lowSheenBottom,
                )
            // Order matters: the menu content is drawn first, then the sheen, the side strokes and
            // finally the lit bands on top.
            onDrawWithContent {
                drawContent()
                clipPath(path) {
                    drawRect(
                        brush = topSheen,
                        topLeft = Offset(0f, sheenTop),
                        size = Size(size.width, (sheenBottom - sheenTop).coerceAtLeast(0f)),
                    )
                    drawRect(
                        brush = bottomSheen,
                        topLeft = Offset(0f, lowSheenTop),
                        size = Size(size.width, (lowSheenBottom - lowSheenTop).coerceAtLeast(0f)),
                    )
                }
                // Edge strokes only over the left and right corner columns.
                val reach = 2 * thin
                // Two columns: the left one runs from -reach to cornerWidth, the right one from
                // width - cornerWidth to width + reach. reach = 2 thin leaves room for the far
                // shade, which extends thin outside the edge. The straight middle of the top and
                // bottom edges gets no strokes, only the lit bands.
                for ((left, right) in listOf(-reach to cornerWidth, (size.width - cornerWidth) to (size.width + reach))) {
                    clipRect(left, -reach, right, h + reach) {
                        translate(shadeNear, shadeNear) {
                            drawOutline(nearOutline, nearShade, style = Stroke(thin / 2))
                        }
                        translate(shadeFar, shadeFar) {
                            drawOutline(farOutline, farShade, style = Stroke(thin / 2))
                        }
                        // The edge stroke is drawn last so it sits over both shade strokes.
                        translate(halfThin, halfThin) {
                            drawOutline(edgeOutline, edge, style = Stroke(thin))
                        }
                    }
                }
                // Clipped to the outline so the lit bands follow the rounded corners instead of
                // showing as square ends.
                clipPath(path) {
                    drawRect(brush = topLit, size = Size(size.width, band))
                    drawRect(
                        brush = bottomLit,
                        topLeft = Offset(0f, h - band),
                        size = Size(size.width, band),
                    )
                }
            }
        }
    }

// One menu row: a full-width tap target at least 42dp tall.
@Suppress("LongMethod")
@Composable
private fun MenuItemRow(
    row: FgMenuRow.Item,
    onDismiss: () -> Unit,
) {
    val palette = FgTheme.palette
    // Tapping dismisses the menu first, then runs the item's action.
    val onSelect = remember(row, onDismiss) { { onDismiss(); row.onClick() } }
    val tap =
        Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .then(if (row.tag != null) Modifier.testTag(row.tag) else Modifier)
    val pressable = tap.fgPressable(onSelect, role = Role.Button, press = FgPress.AccentFill)
    // Only checked rows carry the selected property; unchecked rows leave it unset rather than
    // reporting false.
    val chosen = if (row.checked) Modifier.semantics { selected = true } else Modifier
    Row(
        modifier = pressable.then(chosen),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading column: the check mark on the checked item, empty otherwise, so labels stay aligned.
        Box(modifier = Modifier.width(LeadingColumn), contentAlignment = Alignment.Center) {
            if (row.checked) {
                FgIcon(
                    id = FgIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.ink,
                )
            }
        }
        // weight(1f) lets the label take the remaining width, which pushes any trailing icon to
        // the row's end.
        if (row.supportingText == null) {
            Text(
                text = row.label,
                modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                color = palette.ink,
                style = FgType.body17,
            )
        } else {
            // Two-line row: the label with its supporting text beneath.
            Column(
                modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = row.label,
                    color = palette.ink,
                    style = FgType.body17,
                )
                Text(
                    text = row.supportingText,
                    color = palette.muted,
                    style = FgType.body13,
                )
            }
        }
        // Rows without an icon skip both the 12dp gap and the icon; the tint falls back to the
        // palette's ink colour.
        if (row.icon != null) {
            Spacer(modifier = Modifier.width(12.dp))
            FgIcon(
                id = row.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = row.iconTint ?: palette.ink,
            )
        }
        // This end padding is added to every row, whether or not it has an icon.
        Spacer(modifier = Modifier.width(16.dp))
    }
}
