/*
 * Builds the category filter strip: a horizontally scrolling row with an All entry followed by one
 * entry per category count. CategoryRow computes a single disc diameter and a single Picker from
 * its inputs, then passes both to every CategoryItem, so every disc, badge and long-press menu
 * scales and lists choices the same way. CategoryItem combines a disc, selection ring, count
 * badge, caption and its own menu-open flag into one accessibility node. The row keeps no
 * selection state of its own: every choice goes out through onSelect, and the caller must pass the
 * new selection back in.
 */
package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The category filter row: a horizontally scrolling strip of round discs, All first and
 * then one per category, each with its count badge on the top-right. Tapping a disc
 * selects its category (tapping the selected one clears the filter); a long-press opens
 * a picker menu with the same choices.
 */
@Composable
fun CategoryRow(
    counts: List<CategoryCount>,
    total: Int,
    selected: Category?,
    spanish: Boolean,
    onSelect: (Category?) -> Unit,
    rise: MapRiseState,
    modifier: Modifier = Modifier,
) {
    // This one diameter sizes every disc, ring box, badge and the All text style, so all entries
    // scale together.
    val size = fgScaled(44.dp, 72.dp)

    // Horizontal padding sits before horizontalScroll, so the 20dp inset stays fixed while content
    // scrolls. Vertical padding sits after it, inside the scrolled content, which leaves room for
    // badges that rise above their box: at d = 44dp the badge is lifted 3.52dp, within the 6dp
    // margin.
    Row(
        modifier
            .riseCollapse(rise)
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .testTag("category-strip")
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Built once per row composition and shared by every item, so each item's menu shows the
        // same full list and current selection.
        val picker = Picker(counts, total, selected, spanish, onSelect)
        // The All entry is selected when selected is null. Tapping it always sends null, so unlike
        // a category it has no toggle.
        CategoryItem(
            tag = "category-all",
            label = HeaderText.all(spanish),
            description = HeaderText.allCategories(spanish),
            count = total,
            spanish = spanish,
            selected = selected == null,
            d = size,
            picker = picker,
            onClick = { onSelect(null) },
        ) { AllDisc(size, selected == null, spanish) }

        for (entry in counts) {
            // Captured per entry so the tap lambda can toggle. With X selected, tapping X sends
            // null, and tapping Y sends Y.
            val isSelected = selected == entry.category
            CategoryItem(
                tag = FgTags.category(entry.category.id),
                label = entry.category.fg.shortName(spanish),
                description = entry.category.fullName(spanish),
                count = entry.count,
                spanish = spanish,
                selected = isSelected,
                d = size,
                picker = picker,
                onClick = { onSelect(if (isSelected) null else entry.category) },
            ) { CategoryDisc(entry.category, size, isSelected) }
        }
    }
}

/**
 * One strip entry. The caller supplies the disc content, and this function adds the ring, badge,
 * caption, long-press menu and combined semantics.
 */
@Composable
private fun CategoryItem(
    tag: String,
    label: String,
    description: String,
    count: Int,
    spanish: Boolean,
    selected: Boolean,
    d: Dp,
    picker: Picker,
    onClick: () -> Unit,
    disc: @Composable () -> Unit,
) {
    val palette = FgTheme.palette
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // Each item keeps its own menu flag. A long-press sets it after a haptic pulse, and FgMenu's
    // dismiss callback clears it.
    var menuOpen by remember { mutableStateOf(false) }
    // The minimum width is the disc plus 8dp, for example 52dp at d = 44dp. A wider caption widens
    // the column instead.
    Column(
        Modifier.widthIn(min = 8.dp + d)
            .testTag(tag)
            .fgPressable(
                onClick,
                onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); menuOpen = true },
                press = FgPress.Dim,
                onLongClickLabel = HeaderText.showAllCategories(spanish),
            )
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's own semantics, such as the caption and
                // badge text, so accessibility reads one node: the description, the count phrase
                // and the selected flag.
                contentDescription = description
                stateDescription = HeaderText.listed(count, spanish)
                this.selected = selected
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is 6dp wider than the disc, leaving 3dp on each side. The 2dp inside stroke of
        // the ring therefore sits in that margin with a 1dp gap, never over the disc.
        Box(Modifier.size(d + 6.dp)) {
            if (selected) {
                // The selected item gets an ink ring around its disc.
                Box(
                    Modifier
                        .matchParentSize()
                        .fgStroke(CircleShape, palette.ink, 2.dp, FgStroke.Inside),
                )
            }
            Box(Modifier.align(Alignment.Center)) { disc() }
            // Count badge, top-right, on an ink pill.
            if (count > 0) {
                // Only positive counts get a badge, so zero shows none. The minimum side is 0.39
                // of the diameter, about 17.2dp at d = 44dp. RoundedCornerShape(50) keeps the ends
                // round as multi-digit counts widen it past that minimum.
                val badge = d * 0.39f
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = d * 0.08f, y = -d * 0.08f)
                        .defaultMinSize(minWidth = badge, minHeight = badge)
                        .background(palette.ink, RoundedCornerShape(50))
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The count uses the panel colour on the ink pill. Its style is derived from
                    // the same diameter, so it scales with the disc.
                    Text(
                        count.toString(),
                        color = palette.panel,
                        style = FgType.countBadge(d, density),
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
            // Long-press menu: All first, then every category; picking the current
            // selection clears the filter.
            FgMenu(menuOpen, { menuOpen = false }) {
                // Menu items call the same onSelect as taps on the strip, so picking from the menu
                // and tapping a disc give the same result.
                item(
                    label = HeaderText.menuAll(picker.total, picker.spanish),
                    trailingIcon = FgIcons.grid,
                    checked = picker.selected == null,
                    tag = "category-pick-all",
                ) { picker.onSelect(null) }
                // Glyph tint follows the active palette's light or dark mode.
                val dark = palette.isDark
                for (entry in picker.counts) {
                    val isSelected = picker.selected == entry.category
                    item(
                        label = HeaderText.menuCategory(entry.category, entry.count, picker.spanish),
                        trailingIcon = entry.category.fg.glyphRes,
                        iconTint = entry.category.fg.glyph(dark),
                        checked = isSelected,
                        tag = FgTags.categoryPick(entry.category.id),
                    ) { picker.onSelect(if (isSelected) null else entry.category) }
                }
            }
        }
        // Kept to one unwrapped line, so a long name widens the column rather than breaking. Ink
        // marks the selected entry and muted marks the rest.
        Text(
            label,
            style = FgType.caption11Bold,
            color = if (selected) palette.ink else palette.muted,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/** The All disc: the localized word on an accent plate. */
@Composable
private fun AllDisc(d: Dp, selected: Boolean, spanish: Boolean) {
    val palette = FgTheme.palette
    val density = LocalDensity.current
    // The word shrinks stepwise, down to 70% of the style's size, to fit the circle.
    val style = FgType.categoryAll(d, density)
    // Clipping happens before the background, so the fill is round. When selected, the disc has a
    // solid accent fill and no outline. Otherwise it has the wash fill with a 1.5dp inner accent
    // ring.
    Box(
        Modifier.size(d).clip(CircleShape)
            .background(if (selected) palette.accent else palette.accentWash)
            .then(
                if (selected) Modifier
                else Modifier.fgStroke(CircleShape, palette.accentRing, 1.5.dp, FgStroke.Inside),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The selected or unselected colour is copied onto the base style. Auto-size steps between
        // the two bounds, for example from 16sp down to 11.2sp.
        BasicText(
            HeaderText.all(spanish),
            style = style.copy(color = if (selected) palette.onAccent else palette.ink),
            maxLines = 1,
            softWrap = false,
            autoSize = TextAutoSize.StepBased(
                minFontSize = style.fontSize * 0.7f,
                maxFontSize = style.fontSize,
            ),
        )
    }
}
