package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun MarketCard(
    item: MarketItem,
    hero: Boolean,
    context: MarketRowContext,
) {
    val palette = FgTheme.palette
    // Clipping before the background and border, all using corner(), keeps the panel fill and its
    // 1dp outline on the same rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .marketFarther(item, context)
            .clip(corner())
            .background(palette.panel)
            .border(1.dp, palette.rule, corner())
    ) {
        // Tapping the artwork or the words opens the item.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fgPressable(remember(context, item) { { context.onOpen(item) } })
                .testTag(MarketTags.row(item))
        ) {
            // Hero cards get 140dp of artwork, other cards 85dp.
            MarketArtwork(item.listing, hero, Modifier.height(if (hero) 140.dp else 85.dp))

            Box(modifier = Modifier.padding(13.dp)) { MarketWords(item, context) }
        }

        // The bookmark sits outside the pressable area above.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            // The weighted spacer takes all spare width, pushing the bookmark to the trailing
            // edge.
            Spacer(modifier = Modifier.weight(1f))
            MarketBookmark(item, context)
        }
    }
}
