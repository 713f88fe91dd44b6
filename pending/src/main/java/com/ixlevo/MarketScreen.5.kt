package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Grid that lays out the market periods in rows (one per row when large, otherwise three)
// and draws each period as a selectable cell.
@Composable
private fun MarketPeriodGrid(
    period: MarketPeriod,
    onSelect: (MarketPeriod) -> Unit,
    spanish: Boolean,
    large: Boolean,
) {
    val palette = FgTheme.palette
    // With large set, every period gets its own row. Otherwise chunked(3) makes rows of three, and
    // the last row holds the remainder when the count isn't a multiple of three.
    val rows =
        if (large) MarketPeriod.entries.map { listOf(it) }
        else MarketPeriod.entries.chunked(3)

    // Clipping before the background keeps the fill inside the 11dp corners. The 3dp padding after
    // the border keeps the cells off the outline.
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(11.dp))
                .background(palette.controlSurface)
                .border(1.dp, palette.rule, RoundedCornerShape(11.dp))
                .padding(3.dp)
                .testTag("market-period-grid"),
    ) {
        rows.forEach { entries ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the cell equal to period is selected. It is drawn differently and also
                // marked selected in semantics.
                entries.forEach { entry ->
                    val selected = entry == period
                    // weight(1f) splits each row's width evenly among its cells, so a shorter last
                    // row has wider cells than the rows above. Padding comes last, so it sits
                    // inside the clipped, pressable area.
                    Box(
                        contentAlignment = Alignment.CenterStart,
                        modifier =
                            Modifier
                                .weight(1f)
                                .heightIn(min = 44.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) palette.panel else palette.controlSurface)
                                .fgPressable(
                                    onClick = { onSelect(entry) },
                                )
                                .semantics { this.selected = selected }
                                .testTag(MarketTags.period(entry))
                                .padding(horizontal = 8.dp),
                    ) {
                        Text(
                            MarketText.period(entry, spanish),
                            color = if (selected) palette.ink else palette.muted,
                            style = if (selected) FgType.caption12Bold else FgType.caption12,
                        )
                    }
                }
            }
        }
    }
}
