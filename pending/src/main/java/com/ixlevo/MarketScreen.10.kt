package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun MarketRow(item: MarketItem, context: MarketRowContext) {
    val c = FgTheme.palette
    Column(modifier = Modifier.fillMaxWidth().marketFarther(item, context).padding(vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Large layout puts the text across the full width with the bookmark on a line below it.
        if (context.large) {
            // The tap target and test tag cover only the words, so tapping the bookmark never
            // opens the item. Both layouts use the same tag, so tests find the row either way.
            Box(Modifier.fillMaxWidth().fgPressable(onClick = { context.onOpen(item) }).testTag(MarketTags.row(item)), contentAlignment = Alignment.TopStart) { MarketWords(item, context) }
            // The weighted spacer pushes the bookmark to the trailing edge.
            Row { Spacer(Modifier.weight(1f)); MarketBookmark(item, context) }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This row takes the width left after the bookmark, so the bookmark always stays
                // visible.
                Row(Modifier.weight(1f).fgPressable(onClick = { context.onOpen(item) }).testTag(MarketTags.row(item)), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    MarketThumbnail(item)
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { MarketWords(item, context) }
                }
                MarketBookmark(item, context)
            }
        }

        // The divider sits inside the column, so it gets the same 10dp gap as the content.
        HorizontalDivider(color = c.rule)
    }
}
