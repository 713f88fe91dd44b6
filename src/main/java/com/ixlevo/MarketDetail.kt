/*
 * Builds the full-screen detail sheets for market listings and shops in Compose. MarketSheet
 * supplies the shared frame: a dialog with a header bar holding a centered title and a Done
 * action, a divider, and a scrolling padded column that the caller's content fills.
 * MarketListingDetail renders a listing from its arguments and reports save toggles to its caller.
 * MarketShopDetail shows the passed shop at once and, when a loader is given, replaces it with the
 * loaded record for the same id. The `spanish` flag flows through every helper to pick localized
 * text and the wording of link failures.
 */
package com.ixlevo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate

/**
 * Frames detail content in a dialog that fills the screen. Both the Done action and the dialog's
 * own dismiss request call the same onDismiss.
 */
@Composable
private fun MarketSheet(
    title: String,
    spanish: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    val palette = FgTheme.palette
    // Turning off the platform default width lets the dialog span the screen. With
    // decorFitsSystemWindows off, content draws under the system bars, so the column below needs
    // systemBarsPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(Modifier.fillMaxSize().background(palette.background).systemBarsPadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(palette.sheetBar)
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 52.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spacer and the trailing box both take weight 1, so the title stays centered
                // whatever the width of the Done label.
                Spacer(Modifier.weight(1f))
                Text(
                    title,
                    color = palette.sheetTitle,
                    style = FgType.label17Bold,
                    modifier = Modifier.semantics { heading() },
                )
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    // The 44dp minimum height keeps Done a usable touch target even though the
                    // text itself is shorter.
                    Text(
                        MarketText.done(spanish),
                        color = palette.toolbarAccent,
                        style = FgType.label17Bold,
                        modifier = Modifier
                            .heightIn(min = 44.dp)
                            .fgPressable(onDismiss)
                            .padding(vertical = 12.dp)
                            .testTag("market-detail-done"),
                    )
                }
            }
            HorizontalDivider(color = palette.rule)
            // The caller's content emits directly into this column, so every top-level child is
            // scrolled and separated by 18dp.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) { content() }
        }
    }
}

/**
 * Holds no save state of its own: `saved` comes from the caller, and the button only reflects the
 * new value once the caller passes it back after onToggleSaved.
 */
@Composable
fun MarketListingDetail(
    listing: MarketListing,
    saved: Boolean,
    onToggleSaved: () -> Unit,
    spanish: Boolean,
    onDismiss: () -> Unit,
) {
    val palette = FgTheme.palette
    val context = LocalContext.current
    MarketSheet(
        MarketText.title(spanish),
        spanish,
        onDismiss,
    ) {
        MarketArtwork(listing, true, Modifier.height(190.dp))
        Text(
            MarketText.category(listing.category, spanish),
            color = palette.accent,
            style = FgType.label13Bold,
        )
        Text(
            listing.name(spanish),
            color = palette.ink,
            style = FgType.detailTitle,
            modifier = Modifier.semantics { heading() }.testTag("market-detail-title"),
        )
        Text(listing.subtitle(spanish), color = palette.ink, style = FgType.label17Bold)
        Text(MarketDates.dates(listing, spanish), color = palette.ink, style = FgType.body15)
        (listing.address ?: listing.neighborhood)?.let { location ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // This row appears only when address or neighborhood is non-null. The address wins
                // when both exist.
                FgIcon(FgIcons.location, null, Modifier.size(20.dp), tint = palette.ink)
                Text(location, color = palette.ink, style = FgType.body17)
            }
        }
        Text(listing.description(spanish), color = palette.ink, style = FgType.detailBody)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(palette.action)
                .border(1.dp, palette.rule, RoundedCornerShape(12.dp))
                .fgPressable(onToggleSaved)
                .testTag("market-detail-save")
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and the label both derive from `saved`, so they flip together on the next
            // recomposition.
            FgIcon(if (saved) FgIcons.bookmarkFill else FgIcons.bookmark, null, Modifier.size(20.dp), tint = palette.accent)
            Text(MarketText.saveFind(saved, spanish), color = palette.accent, style = FgType.label15Bold)
        }
        // The source link is omitted when the listing has no sourceUrl. The press label tells
        // accessibility services that it leaves the app.
        listing.sourceUrl?.let { sourceUrl ->
            Text(
                MarketText.viewOriginal(spanish),
                color = palette.accent,
                style = FgType.label17Bold,
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .fgPressable(
                        { openLink(context, sourceUrl, spanish) },
                        label = MarketText.opensInBrowser(spanish),
                    )
                    .padding(vertical = 12.dp)
                    .testTag("market-source-link"),
            )
        }
    }
}

/**
 * Renders `initial` immediately and optionally refines it through `load`. `displayedDay` and `now`
 * together decide whether the status line shows live availability or that day's hours.
 */
@Composable
fun MarketShopDetail(
    initial: MarketShop,
    now: Instant,
    displayedDay: LocalDate,
    spanish: Boolean,
    config: MarketRemoteConfig,
    load: (suspend (String) -> MarketShop?)?,
    onDismiss: () -> Unit,
) {
    val palette = FgTheme.palette
    val context = LocalContext.current
    // All three states are keyed on initial.id, so opening a different shop resets them instead of
    // briefly showing the previous shop's loaded data. `loading` starts true only when a loader
    // exists, so sheets without one never show the spinner.
    val detail = remember(initial.id) { mutableStateOf<MarketShop?>(null) }
    val loading = remember(initial.id) { mutableStateOf(load != null) }
    val failed = remember(initial.id) { mutableStateOf(false) }
    // The effect is keyed on the id, so it restarts for a new shop and is cancelled when the sheet
    // leaves composition. A null result marks the load as failed while the initial data stays on
    // screen.
    load?.let { loadShop ->
        LaunchedEffect(initial.id) {
            val loaded = loadShop(initial.id)
            detail.value = loaded
            failed.value = loaded == null
            loading.value = false
        }
    }
    // Falls back to `initial` until loaded data arrives, and permanently when the load returns
    // null.
    val shop = detail.value ?: initial
    MarketSheet(
        MarketText.business(spanish),
        spanish,
        onDismiss,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            MarketShopLogo(shop, Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    shop.name,
                    color = palette.ink,
                    style = FgType.sheetTitle,
                    modifier = Modifier.semantics { heading() }
                        .testTag("business-detail-title"),
                )
                Text(shop.categoryLabel(spanish), color = palette.muted, style = FgType.body17)
            }
        }
        // When the displayed day is the current Fresno day, the status comes from availability at
        // `now`. For any other day, for example tomorrow, it describes that day's periods, and a
        // shop with no hours passes null to describe.
        if (MarketShopHours.isSameFresnoDay(displayedDay, now)) {
            Text(
                MarketText.availability(shop.availability(now), spanish),
                color = palette.ink,
                style = FgType.label17Bold,
                modifier = Modifier.testTag("business-detail-status"),
            )
        } else {
            Text(
                MarketShopHours.describe(shop.hours?.periods(displayedDay), spanish),
                color = palette.ink,
                style = FgType.label17Bold,
                modifier = Modifier.testTag("business-detail-day-hours"),
            )
        }
        shop.visibleNeighborhood?.let { Text(it, color = palette.ink, style = FgType.body17) }
        // After the effect finishes, loading is false and failed is true only for a null result,
        // so the spinner and the failure note never show together.
        if (loading.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                FgActivityIndicator(color = palette.secondaryInk, size = 18.dp)
                Text(MarketText.detailLoading(spanish), color = palette.muted, style = FgType.body16)
            }
        }
        if (failed.value) {
            Text(MarketText.detailFailed(spanish), color = palette.muted, style = FgType.body16)
        }
        if (shop.description.isNotEmpty()) Text(shop.description, color = palette.ink, style = FgType.detailBody)
        if (shop.tags.isNotEmpty()) {
            // Each tag gets a '#' prefix and tags are separated by two spaces, so ["tacos",
            // "vegan"] becomes "#tacos  #vegan".
            Text(shop.tags.joinToString("  ") { "#$it" }, color = palette.ink, style = FgType.label15Bold)
        }

        Text(
            MarketText.location(spanish),
            color = palette.ink,
            style = fgType(22f, bold = true),
            modifier = Modifier.semantics { heading() },
        )
        Text(shop.address, color = palette.ink, style = FgType.body17)
        // The directions row exists only when MarketDirections can build a URI for this shop. The
        // URI is handed to ACTION_VIEW through launch, which receives the language flag.
        MarketDirections.uri(shop)?.let { uri ->
            Row(
                Modifier
                    .heightIn(min = 44.dp)
                    .fgPressable({
                        launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(uri)), spanish)
                    })
                    .testTag("business-directions"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FgIcon(FgIcons.directions, null, Modifier.size(20.dp), tint = palette.accent)
                Text(MarketText.directions(spanish), color = palette.accent, style = FgType.label17Bold)
            }
        }

        // The outer check avoids an empty row. The flags are nullable, so null is treated the same
        // as false.
        if (shop.businessClaimed == true || shop.informationReviewed == true) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (shop.businessClaimed == true) {
                    Text(MarketText.verifiedOwner(spanish), color = palette.mapsGreen, style = FgType.caption12Bold)
                }
                if (shop.informationReviewed == true) {
                    Text(MarketText.informationReviewed(spanish), color = palette.ink, style = FgType.caption12)
                }
            }
        }
        if (shop.pilotParticipant == true) {
            Text(
                MarketText.earlyPartner(spanish),
                color = palette.mapsGreen,
                style = FgType.caption12,
                modifier = Modifier.testTag("business-early-partner"),
            )
        }

        MarketShopHoursSection(shop, spanish)
        if (shop.showsMenu) MarketShopMenu(shop, spanish)
        // Menu shops and restaurants only get this section when they list offerings.
        if (shop.offerings.isNotEmpty() || (!shop.showsMenu && shop.type != "Restaurant")) {
            Text(
                MarketText.productsAndServices(spanish),
                color = palette.ink,
                style = fgType(22f, bold = true),
                modifier = Modifier.semantics { heading() }.testTag("business-offerings-heading"),
            )
            // The placeholder shows only for shops without a menu that are not restaurants and
            // have no offerings. A "Retail" shop with an empty list gets the heading plus this
            // text, while a restaurant with no offerings skips the section entirely.
            if (shop.offerings.isEmpty()) {
                Text(MarketText.offeringsMissing(spanish), color = palette.ink, style = FgType.body17)
            } else {
                shop.offerings.forEach { Text(it, color = palette.ink, style = FgType.body17) }
            }
        }
        shop.websiteUrl?.let { MarketLink(context, MarketText.website(spanish), it, spanish) }
        // The row appears only when phoneUri is non-null. ACTION_DIAL opens the dialer prefilled
        // with the number rather than placing the call.
        shop.phoneUri?.let { uri ->
            Text(
                MarketText.call(shop.phone!!, spanish),
                color = palette.accent,
                style = FgType.label17Bold,
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .fgPressable({ launch(context, Intent(Intent.ACTION_DIAL, Uri.parse(uri)), spanish) })
                    .padding(vertical = 12.dp),
            )
        }
        // The manage link shows whenever ownership is not confirmed as true, including when the
        // flag is null.
        if (shop.businessClaimed != true) {
            MarketLink(
                context,
                MarketText.manageBusiness(spanish),
                config.websiteUrl("/manage/business/"),
                spanish,
            )
        }
        // Photos scale to fit the full width, capped at 360dp tall. The trailing lambda does
        // nothing, so tapping a photo has no effect.
        shop.photos.forEach { photo ->
            MarketImage(
                photo,
                Modifier.fillMaxWidth().heightIn(max = 360.dp),
                ContentScale.Fit,
            ) {}
        }
        // The shop id is URL-encoded into the query string so ids containing characters such as
        // '&' or spaces don't break the business parameter.
        MarketLink(
            context,
            MarketText.submitEvent(spanish),
            config.websiteUrl("/manage/schedules/?business=${URLEncoder.encode(shop.id, "UTF-8")}"),
            spanish,
        )
    }
}

/**
 * Shared text link for external pages. It gives a 44dp minimum touch height, announces that it
 * opens in a browser, and routes the URL through openLink with the language flag.
 */
@Composable
private fun MarketLink(
    context: android.content.Context,
    title: String,
    url: String,
    spanish: Boolean,
) {
    val palette = FgTheme.palette
    Text(
        title,
        color = palette.accent,
        style = FgType.label17Bold,
        modifier = Modifier
            .heightIn(min = 44.dp)
            .fgPressable(
                { openLink(context, url, spanish) },
                label = MarketText.opensInBrowser(spanish),
            )
            .padding(vertical = 12.dp),
    )
}

@Composable
private fun MarketShopHoursSection(shop: MarketShop, spanish: Boolean) {
    val palette = FgTheme.palette
    // The section starts collapsed and collapses again when a different shop id is shown.
    var expanded by remember(shop.id) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.testTag("business-hours")) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .fgPressable({ expanded = !expanded }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                MarketText.hoursHeading(spanish),
                color = palette.ink,
                style = fgType(22f, bold = true),
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            FgIcon(if (expanded) FgIcons.chevronUp else FgIcons.chevronDown, null, Modifier.size(20.dp), tint = palette.accent)
        }
        if (expanded) {
            val hours = shop.hours
            if (hours == null) {
                Text(MarketText.hoursMissing(spanish), color = palette.ink, style = FgType.body17)
            } else {
                // Seven rows use indexes 0 through 6. Because getOrNull is used, a weekly list
                // shorter than seven yields null for the missing days instead of throwing.
                repeat(7) { day ->
                    Column(
                        Modifier.padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(MarketText.weekday(day, spanish), color = palette.ink, style = FgType.label17Bold)
                        Text(MarketShopHours.describe(hours.weekly.getOrNull(day), spanish), color = palette.ink, style = FgType.body17)
                    }
                }
                // Special-date overrides follow the weekly rows in the keys' natural order. Each
                // one is looked up by its own key, so every listed date has an entry.
                hours.special.keys.sorted().forEach { date ->
                    Text("$date · ${MarketShopHours.describe(hours.special[date], spanish)}", color = palette.ink, style = FgType.body17)
                }
            }
        }
    }
}

@Composable
private fun MarketShopMenu(shop: MarketShop, spanish: Boolean) {
    val palette = FgTheme.palette
    Text(
        MarketText.menuTitle(shop.menuTemplate, spanish),
        color = palette.ink,
        style = fgType(22f, bold = true),
        modifier = Modifier.semantics { heading() }.testTag("business-menu-heading"),
    )
    // An empty menu shows only the heading and a placeholder, then returns before any grouping.
    if (shop.menu.isEmpty()) {
        Text(MarketText.menuMissing(spanish), color = palette.ink, style = FgType.body17)
        return
    }
    // Items are grouped by the pair of menu name and section. Items without a menu name fall under
    // "Menu". groupBy keeps first-appearance order, so groups render in the order their first item
    // appears.
    shop.menu.groupBy { (it.menuName ?: "Menu") to it.section }.forEach { (headers, items) ->
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // For the default menu, the heading shows only the section. A menu named "Brunch" with
            // section "Drinks" reads "Brunch · Drinks", while a null menu name gives just
            // "Drinks", as does a menu literally named "Menu".
            val heading = if (headers.first == "Menu") headers.second else "${headers.first} · ${headers.second}"
            Text(heading, color = palette.muted, style = FgType.label17Bold)
            items.forEach { item ->
                Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // The name takes all remaining width, which pushes the price to the right
                        // edge. The price is drawn only when it is non-empty.
                        Text(item.name, color = palette.ink, style = FgType.label17Bold, modifier = Modifier.weight(1f))
                        if (item.price.isNotEmpty()) Text(item.price, color = palette.ink, style = FgType.body17)
                    }
                    if (item.description.isNotEmpty()) Text(item.description, color = palette.muted, style = FgType.body17)
                }
            }
        }
    }
}
