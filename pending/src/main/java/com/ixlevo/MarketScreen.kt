package com.ixlevo

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

/**
 * Also defined for a null receiver, so an unset category still resolves to an icon.
 */
fun MarketCategory?.icon(): Int = when (this) {
    MarketCategory.VENDORS -> R.drawable.market_ic_tent
    MarketCategory.YARD_SALES -> R.drawable.market_ic_signpost
    MarketCategory.ESTATE_SALES -> R.drawable.market_ic_chair
    MarketCategory.SHOPS -> R.drawable.market_ic_storefront
    MarketCategory.LOCAL_DEALS -> R.drawable.market_ic_tag
    // A null category shows the shared grid icon.
    null -> FgIcons.grid
}

/**
 * The Market tab — vendors on a schedule and one-off sales. The host supplies
 * the already-loaded [MarketState], the clock, and the saved favorites; this
 * composable owns only its filter selections (category, period, open-now,
 * search) plus the near-me toggle. It adds the pull-to-refresh reload and the
 * near-me refinement, and shows the Add-a-business link as the last row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MarketScreen(
    state: MarketState,
    now: Instant,
    spanish: Boolean,
    saved: Set<String>,
    onToggleSaved: (String) -> Unit,
    nearMe: MarketNearMe,
    onRefresh: () -> Unit,
    onRetryCatalog: () -> Unit,
    onRetryShops: () -> Unit,
    onOpen: (MarketItem) -> Unit,
    addBusinessUrl: String,
    modifier: Modifier = Modifier,
    // The zone-anchored civil "today" the Market tab renders in.
    displayedDay: LocalDate = fresnoToday(now),
) {
    // These filters survive configuration changes and process recreation. They start with no
    // category, the weekend period, open-now off, an empty query and near-me off.
    var category by rememberSaveable { mutableStateOf<MarketCategory?>(null) }
    var period by rememberSaveable { mutableStateOf(MarketPeriod.WEEKEND) }
    var onlyOpen by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    var nearMeOn by rememberSaveable { mutableStateOf(false) }
    val palette = FgTheme.palette
    val accessibility = fgAccessibilitySize()
    val context = LocalContext.current
    // Every filter and the saved set feed one pass, so each row here already matches the current
    // selections.
    val ordered = MarketRules.matching(
        items = state.items(),
        now = now,
        period = period,
        onlyOpen = onlyOpen,
        saved = saved,
        category = category,
        query = query,
        spanish = spanish,
    )
    // The near-me refinement — active only while it is on; a null center
    // leaves `shown` equal to `ordered`.
    val sections = MarketNearMeList.of(ordered, nearMe.center, nearMeOn)
    val shown = sections.shown
    // The spinner stays up until both the catalog and the shop loads have finished.
    val refreshing = state.catalogLoading || state.shopsLoading
    // The same center feeds both the row context and the near-me sections.
    val center = nearMe.center

    // Whether [item] sits outside the near-me radius of the current center;
    // false while there is no center.
    fun farther(item: MarketItem): Boolean =
        nearMe.center != null && !NearMeRules.isNear(
            item.listing.latitude,
            item.listing.longitude,
            nearMe.center,
        )

    // Kept as one remembered reference while nearMe stays equal, so the row context gets the same
    // isFarther across recompositions; a new nearMe yields a new reference bound to it.
    val distanceFarther = remember(nearMe) { ::farther }
    // The rows' shared context.
    val rowContext = MarketRowContext(
        now = now,
        spanish = spanish,
        displayedDay = displayedDay,
        saved = saved,
        userLocation = center,
        accessibility = accessibility,
        onToggleSaved = onToggleSaved,
        onRequestResale = onOpen,
        isFarther = distanceFarther,
    )
    // Pull-to-refresh reloads the catalog and shop pins in place.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier
            .fillMaxSize()
            .background(palette.background),
    ) {
        MarketListHeader(
            query = query,
            onQueryChange = { query = it },
            category = category,
            onCategoryChange = { category = it },
            categoryPriceUnit = { item, uom -> LocalDealMoney.uomLabel(item, uom, spanish) },
            accessibility = accessibility,
            period = period,
            onPeriodChange = { period = it },
            onlyOpen = onlyOpen,
            onOnlyOpenChange = { onlyOpen = it },
            nearMeOn = nearMeOn,
            onNearMeChange = { nearMeOn = it },
            nearMe = nearMe,
            spanish = spanish,
        )
        // Branch order sets precedence: a catalog error hides everything else, and an empty region
        // wins over the near-me check, so only one message ever shows.
        when {
            state.catalogError != null -> LaceCard(
                modifier = Modifier.padding(16.dp),
                wash = LaceCardWash.Cool,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(16.dp),
                ) {
                    Text(
                        text = MarketStrings.catalogErrorTitle(spanish),
                        style = FgTheme.type.subheadline.copy(fontWeight = FontWeight.Bold),
                        color = palette.inkPrimary,
                    )
                    LaceActionButton(
                        label = MarketStrings.retry(spanish),
                        onClick = onRetryCatalog,
                        variant = LaceButtonVariant.Secondary,
                    )
                }
            }
            // Same empty state either way; only the wording follows the near-me toggle.
            state.isEmpty -> Text(
                text = if (nearMeOn) {
                    MarketStrings.emptyNearRegion(spanish)
                } else {
                    MarketStrings.emptyRegion(spanish)
                },
                style = FgTheme.type.footnote,
                color = palette.inkSecondary,
                modifier = Modifier.padding(16.dp),
            )
            // Near-me on with no rows inside the radius: a single empty
            // message in the near-me wording.
            nearMeOn && !sections.isActive -> Text(
                text = MarketStrings.emptyNearRegion(spanish),
                style = FgTheme.type.footnote,
                color = palette.inkSecondary,
                modifier = Modifier.padding(16.dp),
            )
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 4.dp),
            ) {
                // A partial load failure is noted above the rows, except
                // while near-me is on.
                if (sections.mergeFailing && !nearMeOn) {
                    // Shown only with near-me off, since the near-me branch has its own empty
                    // wording.
                    Text(
                        text = MarketStrings.mergePullUnavailable(spanish),
                        style = FgTheme.type.caption,
                        color = palette.inkSecondary,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                // Rows are separated by saw-tooth dividers.
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // forEachIndexed supplies the index that decides whether a divider goes above
                    // the row.
                    shown.forEachIndexed { index, item ->
                        key(item.id) {
                            Column {
                                // Dividers go only between rows, never above the first.
                                if (index > 0) {
                                    FgSawtoothDivider(
                                        modifier = Modifier.padding(vertical = 12.dp),
                                    )
                                }
                                // Progressive reveal is turned off at accessibility text sizes.
                                MarketRow(
                                    item = item,
                                    ctx = rowContext,
                                    progressiveReveal = !accessibility,
                                )
                            }
                        }
                    }
                    // The Add-a-business link, opened in the browser.
                    val accentLink = palette.accentLink
                    // Rebuilt only when the link colour changes; the click listener inside it is
                    // captured at build time along with context and addBusinessUrl.
                    val linkText = remember(accentLink) {
                        androidx.compose.ui.text.buildAnnotatedString {
                            // Tapping the link sends an ACTION_VIEW intent for addBusinessUrl to
                            // whichever app handles it.
                            withLink(
                                androidx.compose.ui.text.LinkAnnotation.Clickable(
                                    tag = "add-a-business",
                                    linkInteractionListener = {
                                        context.startActivity(
                                            Intent(Intent.ACTION_VIEW, Uri.parse(addBusinessUrl)),
                                        )
                                    },
                                ),
                            ) {
                                withStyle(
                                    SpanStyle(
                                        color = accentLink,
                                        fontWeight = FontWeight.SemiBold,
                                        textDecoration = TextDecoration.Underline,
                                    ),
                                ) { append("directory.example") }
                            }
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp, bottom = 6.dp),
                    ) {
                        // Decorative, so it carries no description; the link text beside it names
                        // the action.
                        Image(
                            painter = painterResource(FgIcons.addBusiness),
                            contentDescription = null,
                            colorFilter = ColorFilter.tint(palette.inkSecondary),
                            modifier = Modifier
                                .size(17.dp)
                                .semantics(mergeDescendants = true) {},
                        )
                        Spacer(Modifier.width(9.dp))
                        Text(
                            text = linkText,
                            style = FgTheme.type.caption.copy(
                                fontWeight = FontWeight.SemiBold,
                            ),
                            color = palette.inkSecondary,
                            modifier = Modifier.semantics(mergeDescendants = true) {},
                        )
                        Spacer(Modifier.width(3.dp))
                        // This icon carries the spoken hint that the link leaves the app for the
                        // browser.
                        Image(
                            painter = painterResource(FgIcons.external),
                            contentDescription = MarketStrings.opensInBrowser(spanish),
                            colorFilter = ColorFilter.tint(palette.accentLink),
                            modifier = Modifier.size(11.dp),
                        )
                    }
                }
            }
        }
    }
}
