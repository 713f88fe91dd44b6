package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
private fun MarketThumbnail(item: MarketItem) {
    val palette = FgTheme.palette
    val rounded = RoundedCornerShape(10.dp)
    val shop = item.shop
    // Both branches share this modifier, so a shop logo and the category tile get the same 52×60
    // size and the same rounded clip.
    val modifier = Modifier.size(52.dp, 60.dp).clip(rounded)
    // Items without a shop show their category icon instead.
    if (shop != null) {
        MarketShopLogo(shop, modifier)
    } else {
        Box(
            modifier = modifier.background(palette.action),
            contentAlignment = Alignment.Center,
        ) {
            FgIcon(item.listing.category.icon(), null, Modifier.size(26.dp), palette.accent)
        }
    }
}

@Composable
fun MarketShopLogo(shop: MarketShop, modifier: Modifier) {
    val palette = FgTheme.palette
    // ContentScale.Fit can leave margins around the logo, and the panel colour fills them.
    Box(
        modifier = modifier.background(palette.panel),
        contentAlignment = Alignment.Center,
    ) {
        // If the logo isn't shown, the fallback draws the shop name's first character in upper
        // case.
        MarketImage(
            data = shop.logo,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            fallback = {
                Text(
                    text = shop.name.take(1).uppercase(),
                    color = palette.accent,
                    style = fgType(22.0f, true),
                )
            },
        )
    }
}
