package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MarketArtwork(listing: MarketListing, hero: Boolean, modifier: Modifier) {
    val palette = FgTheme.palette
    // The action colour spans the full width behind MarketImage and shows wherever the image
    // leaves space.
    Box(modifier.fillMaxWidth().background(palette.action)) {
        MarketImage(listing.imageUrl, Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxSize().padding(22.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (hero) {
                    Text(
                        "LOCAL",
                        color = palette.accent,
                        style = fgType(28f).copy(fontWeight = FontWeight.Normal, fontStyle = FontStyle.Italic)
                    )
                    // The weighted spacer takes all leftover width, so in hero mode the icon is
                    // pushed to the row's end; otherwise the row keeps Start arrangement and the
                    // icon sits at the start.
                    Spacer(Modifier.weight(1f))
                }
                // Hero mode uses 58 dp, otherwise 38 dp.
                FgIcon(icon(listing.category), null, Modifier.size(if (hero) 58.dp else 38.dp), palette.accent)
            }
        }
    }
}
