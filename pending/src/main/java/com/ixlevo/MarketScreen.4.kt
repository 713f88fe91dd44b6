package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Lays out the market category grid as rows of selectable tiles; the leading null entry
// stands for no category filter.
@Composable
private fun MarketCategoryGrid(
    selected: MarketCategory?,
    onSelect: (MarketCategory?) -> Unit,
    spanish: Boolean,
    large: Boolean,
) {
    val palette = FgTheme.palette
    val options: List<MarketCategory?> = listOf(null) + MarketCategory.entries
    // Large text gets a single column so labels stay readable.
    val columns = if (large) 1 else 3
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // With the null entry included, seven options in three columns give rows of 3, 3 and 1,
        // and the last row gets two spacers.
        for (rowOptions in options.chunked(columns)) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                for (cat in rowOptions) {
                    // Because the no-filter entry is null, the null tile is highlighted when
                    // nothing is selected. Entries are distinct, so exactly one tile is active.
                    val active = cat == selected
                    // Clipping comes before the background so the fill takes the rounded shape.
                    // The 44dp minimum keeps the tile large enough to tap even with short labels.
                    Column(
                        Modifier.weight(1f).heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(if (active) palette.accent else palette.panel)
                            .border(1.dp, palette.rule, RoundedCornerShape(11.dp))
                            .fgPressable({ onSelect(cat) })
                            .semantics { this.selected = active }
                            .testTag(MarketTags.category(cat))
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                    ) {
                        // The icon has no content description because the text below names the
                        // tile.
                        FgIcon(
                            cat.icon(), null, Modifier.size(20.dp),
                            tint = if (active) palette.onAccent else palette.ink,
                        )
                        Text(
                            MarketText.category(cat, spanish),
                            style = FgType.body15,
                            color = if (active) palette.onAccent else palette.ink,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Pad a short last row so its tiles keep the same width.
                repeat(columns - rowOptions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
