package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
private fun MarketWords(item: MarketItem, context: MarketRowContext) {
    val colors = FgTheme.palette
    val spanish = context.spanish
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Text(
            MarketText.category(item.listing.category, spanish).uppercase(),
            color = colors.accent,
            style = FgType.caption11Bold,
        )
        Text(
            item.listing.name(spanish),
            color = colors.ink,
            style = fgType(17f, true),
        )
        Text(item.listing.subtitle(spanish), color = colors.muted, style = FgType.body15)
        item.shop?.let { shop ->
            // The live open state is only shown on Fresno's current day; any other
            // displayed day shows that day's plain opening hours instead.
            val hoursText = if (MarketShopHours.isSameFresnoDay(context.displayedDay, context.now)) {
                MarketText.availability(shop.availability(context.now), spanish)
            } else {
                MarketShopHours.describe(shop.hours?.periods(context.displayedDay), spanish)
            }
            Text(hoursText, color = colors.muted, style = FgType.caption12)
            // businessClaimed is nullable, so null counts as not claimed.
            if (shop.businessClaimed == true) {
                Text(
                    MarketText.verifiedOwner(spanish),
                    color = colors.muted,
                    style = FgType.caption12,
                )
            }
        }
        // Only listings without a shop show dates, since shops show hours instead.
        if (item.shop == null) {
            Text(MarketDates.dates(item.listing, spanish), color = colors.muted, style = FgType.caption12)
        }
        item.listing.neighborhood?.let { neighborhood ->
            Text(neighborhood, color = colors.muted, style = FgType.caption12)
        }
        val center = context.center
        // The !! on latitude and longitude depends on hasCoordinate meaning both are non-null.
        // With no center, no distance line is shown.
        if (center != null && item.listing.hasCoordinate) {
            val meters = NearMeRules.distanceMeters(
                center.latitude, center.longitude,
                item.listing.latitude!!, item.listing.longitude!!,
            )
            // distanceMeters can return null, and then the distance line is left out.
            if (meters != null) {
                Text(NearMeText.distance(meters, spanish), color = colors.muted, style = FgType.caption12)
            }
        }
    }
}

@Composable
private fun MarketBookmark(item: MarketItem, context: MarketRowContext) {
    val colors = FgTheme.palette
    val saved = item.id in context.saved
    // The size is set before the press handler and the padding, so the touch area is 44dp while
    // the icon draws in the remaining 44 − 2×12 = 20dp.
    FgIcon(
        icon = if (saved) FgIcons.bookmarkFill else FgIcons.bookmark,
        contentDescription = MarketText.save(item.listing.name(context.spanish), saved, context.spanish),
        modifier = Modifier
            .size(44.dp)
            .fgPressable({ context.onToggleSaved(item.id) })
            .padding(12.dp)
            .testTag(MarketTags.save(item)),
        tint = colors.accent,
    )
}

/**
 * Farther rows fade to 60% opacity and also get a state description, so screen readers announce
 * what sighted users see from the fading.
 */
private fun Modifier.marketFarther(item: MarketItem, context: MarketRowContext): Modifier {
    val farther = context.farther(item)
    return alpha(if (farther) 0.6f else 1f).then(
        if (farther) {
            Modifier.semantics {
                stateDescription = MarketText.fartherNote(item.listing.hasCoordinate, context.spanish)
            }
        } else {
            Modifier
        },
    )
}
