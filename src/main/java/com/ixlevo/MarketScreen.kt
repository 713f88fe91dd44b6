/*
 * Builds the Market tab in Jetpack Compose. MarketScreen keeps the filter choices in saveable
 * state, runs the host's items through MarketRules.matching and then MarketNearMeList.of, and
 * bundles the per-row values into a MarketRowContext. MarketScreenContent lays out one scrolling
 * column inside the pull-to-refresh box, and its pickers write straight into those MutableState
 * holders, so each change recomposes MarketScreen and runs the matching again. Results render
 * either as the discovery layout from MarketRules.discovery or as plain rows, and both share
 * MarketWords, MarketBookmark and marketFarther. Changing the period, the saved list or near-me
 * also folds the farther section back up, while typing a query or picking a category leaves it as
 * it is.
 */
package com.ixlevo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

/**
 * Maps a category to a drawable resource. The receiver is nullable so the grid's unfiltered tile
 * can get an icon. The when is an exhaustive expression over the enum plus null, so adding a
 * MarketCategory entry does not compile until it gets a branch here.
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
    // category, the weekend period, the saved list off, an empty query and the farther results
    // folded.
    val categoryState = rememberSaveable { mutableStateOf<MarketCategory?>(null) }
    val periodState = rememberSaveable { mutableStateOf(MarketPeriod.WEEKEND) }
    val savedOnlyState = rememberSaveable { mutableStateOf(false) }
    val searchState = rememberSaveable { mutableStateOf("") }
    val fartherState = rememberSaveable { mutableStateOf(false) }
    val palette = FgTheme.palette
    val accessibility = fgAccessibilitySize()
    val context = LocalContext.current
    // Nothing here is cached with remember, so matching runs on every recomposition. A new clock
    // value, saved set, language, item list or filter choice all produce a freshly filtered and
    // ordered list.
    val ordered = MarketRules.matching(
        items = state.items(),
        now = now,
        period = periodState.value,
        savedOnly = savedOnlyState.value,
        saved = saved,
        category = categoryState.value,
        query = searchState.value,
        spanish = spanish,
    )
    // The near-me refinement — active only while it is on; a null center
    // leaves `shown` equal to `ordered`.
    val sections = MarketNearMeList.of(ordered, nearMe.center, fartherState.value)
    // shown is the list the body renders. The sections object also carries count, farther and
    // isNearMeEmpty, which the content reads for the heading, the fold line and the empty message.
    val shown = sections.shown
    // A load in flight for either source shows the pull-to-refresh spinner. The same flag is
    // passed on as nearbyLoading, which holds back the empty-state text while data may still
    // arrive.
    val refreshing = state.catalogLoading || state.shopsLoading
    val center = nearMe.center

    // Whether [item] sits outside the near-me radius of the current center;
    // false while there is no center.
    fun farther(item: MarketItem): Boolean =
        nearMe.center != null && !NearMeRules.isNear(
            item.listing.latitude,
            item.listing.longitude,
            nearMe.center,
        )

    // A bare ::farther reference would be a new function object on each recomposition. remember
    // keyed on nearMe keeps one reference until nearMe itself changes, so the MarketRowContext
    // built below gets the same farther value across recompositions.
    val distanceFarther = remember(nearMe) { ::farther }
    // The rows' shared context.
    val rowContext = MarketRowContext(
        now = now,
        spanish = spanish,
        displayedDay = displayedDay,
        saved = saved,
        center = center,
        large = accessibility,
        onToggleSaved = onToggleSaved,
        onOpen = onOpen,
        farther = distanceFarther,
    )
    // Pull-to-refresh reloads the catalog and shop pins in place.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier
            .fillMaxSize()
            .background(palette.background),
    ) {
        // The arguments are positional, so their order must match MarketScreenContent's parameters
        // exactly. For example, refreshing lands in nearbyLoading and context lands in appContext.
        // Several parameters share a type (the two retry lambdas, the saved and farther states,
        // the Boolean flags), so swapping two of them would still compile.
        MarketScreenContent(
            spanish,
            palette,
            searchState,
            categoryState,
            accessibility,
            savedOnlyState,
            periodState,
            fartherState,
            state,
            onRetryCatalog,
            onRetryShops,
            sections,
            shown,
            refreshing,
            rowContext,
            context,
            addBusinessUrl,
            nearMe,
        )
    }
}

// Scrolling body of the market screen, shown inside its pull-to-refresh box: title, search,
// category and period pickers, the saved and nearby toggles, loading and error notices, the
// results and the add-business link.
@Composable
private fun BoxScope.MarketScreenContent(
    localized: Boolean,
    palette: FgPalette,
    searchState: MutableState<String>,
    categoryState: MutableState<MarketCategory?>,
    wide: Boolean,
    savedOnlyState: MutableState<Boolean>,
    periodState: MutableState<MarketPeriod>,
    fartherState: MutableState<Boolean>,
    catalog: MarketState,
    onRetryCatalog: () -> Unit,
    onRetryShops: () -> Unit,
    nearMeList: MarketNearMeList,
    items: List<MarketItem>,
    nearbyLoading: Boolean,
    rowContext: MarketRowContext,
    appContext: Context,
    url: String,
    nearMe: MarketNearMe,
) {
    // Every child is composed eagerly, because the whole column scrolls as one rather than as a
    // lazy list. The scrollable column also gives the enclosing PullToRefreshBox the nested scroll
    // it needs to detect a pull at the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 12.dp, bottom = 32.dp)
            .testTag("market-list"),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Heading semantics lets screen-reader users jump straight to the tab title.
        Text(
            text = MarketText.title(localized),
            modifier = Modifier
                .semantics { heading() }
                .testTag("local-market-title"),
            color = palette.ink,
            style = fgType(32f, true),
        )
        // Typing writes straight into the saveable query, so the next recomposition filters on the
        // new text. Unlike the period and toggle callbacks, typing resets neither the saved list
        // nor the farther fold.
        MarketSearchField(searchState.value, { searchState.value = it }, localized)
        // Choosing a tile only sets the category. The null tile clears the filter, and tapping the
        // tile that is already active writes the same value again rather than toggling it off.
        MarketCategoryGrid(categoryState.value, { categoryState.value = it }, localized, wide)
        // While the saved list is shown no period is highlighted; picking one leaves the saved list.
        MarketPeriodGrid(
            if (savedOnlyState.value) null else periodState.value,
            {
                // Turning off saved-only lets the newly chosen period show as selected on the next
                // pass. The farther fold is reset because the list it counts is recomputed from
                // the new period.
                savedOnlyState.value = false
                periodState.value = it
                fartherState.value = false
            },
            localized,
            wide,
        )
        // wide carries the large-text flag from fgAccessibilitySize(). With it the saved and
        // nearby toggles stack vertically; without it they share one row and sit at opposite
        // edges.
        if (wide) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MarketSavedButton(
                    savedOnlyState.value,
                    {
                        // Flipping saved-only clears the period highlight while it is on, and
                        // resets the farther fold as a period change does.
                        savedOnlyState.value = !savedOnlyState.value
                        fartherState.value = false
                    },
                    localized,
                )
                MarketNearbyButton(
                    nearMe,
                    {
                        // The actual near-me switch is delegated to the host's MarketNearMe. Only
                        // the local farther fold is reset here; the center and enabled flag are
                        // read from nearMe when it next recomposes.
                        nearMe.onToggle()
                        fartherState.value = false
                    },
                    localized,
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MarketSavedButton(
                    savedOnlyState.value,
                    {
                        savedOnlyState.value = !savedOnlyState.value
                        fartherState.value = false
                    },
                    localized,
                )
                // The weighted spacer pushes the nearby toggle to the far edge. Its 8dp minimum
                // width keeps a gap between the two buttons when the row is tight.
                Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
                MarketNearbyButton(
                    nearMe,
                    {
                        nearMe.onToggle()
                        fartherState.value = false
                    },
                    localized,
                )
            }
        }
        // The catalog and shop notices are checked independently. A loading line and a failure
        // block for the same source both show if both flags are set, and each retry block calls
        // only its own source's retry.
        if (catalog.catalogLoading) {
            MarketStatusLine(MarketText.catalogLoading(localized), "market-catalog-loading", true)
        }
        if (catalog.catalogFailed) {
            MarketRetryBlock(MarketText.catalogFailed(localized), "market-catalog-error", localized, onRetryCatalog)
        }
        if (catalog.shopsLoading) {
            MarketStatusLine(MarketText.shopsLoading(localized), "market-shops-loading", true)
        }
        if (catalog.shopsFailed) {
            MarketRetryBlock(MarketText.shopsFailed(localized), "market-refresh-error", localized, onRetryShops)
        }
        val category = categoryState.value
        // The title picks the saved list first, then the chosen category, then the neighbourhood
        // wording. So a category chosen while saved-only is on does not change the title. The
        // count comes from the near-me sections, not from items.size.
        MarketResultHeading(
            when {
                savedOnlyState.value -> MarketText.savedTitle(localized)
                category != null -> MarketText.category(category, localized)
                else -> MarketText.aroundTheNeighborhood(localized)
            },
            MarketText.count(nearMeList.count, localized),
            wide,
        )
        // The empty-state text waits until neither source is loading, so a first load shows only
        // the status lines. When nearMeList reports isNearMeEmpty, a near-me message replaces the
        // generic one.
        if (items.isEmpty() && !nearbyLoading) {
            if (nearMeList.isNearMeEmpty) {
                Text(
                    text = MarketText.nearMeEmpty(localized),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 18.dp)
                        .testTag("market-nearby-empty"),
                    color = palette.secondaryInk,
                    style = fgType(16f),
                )
            } else {
                Column(
                    modifier = Modifier
                        .padding(vertical = 22.dp)
                        .testTag("market-empty"),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // The saved-only flag picks the saved-list wording for both the title and the
                    // body, so the two lines always agree.
                    Text(
                        text = MarketText.emptyTitle(savedOnlyState.value, localized),
                        color = palette.ink,
                        style = fgType(17f, true),
                    )
                    Text(
                        text = MarketText.emptyBody(savedOnlyState.value, localized),
                        color = palette.muted,
                        style = FgType.body17,
                    )
                }
            }
        } else if (MarketRules.isDiscovery(categoryState.value, savedOnlyState.value, searchState.value)) {
            // The discovery check reads the category, saved flag and query, but not the period.
            // The already-filtered items are grouped by MarketRules.discovery and handed to
            // MarketWeekend.
            MarketWeekend(MarketRules.discovery(items), rowContext)
        } else {
            // Outside discovery, each shown item becomes a plain row in the order
            // MarketRules.matching produced.
            for (item in items) {
                MarketRow(item, rowContext)
            }
        }
        // The fold line appears whenever the near-me split left items outside the radius, even if
        // the main list above is empty. Tapping it flips fartherState, which is passed into
        // MarketNearMeList.of on the next recomposition.
        if (nearMeList.farther.isNotEmpty()) {
            Text(
                text = MarketText.fartherLine(nearMeList.farther.size, fartherState.value, localized),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .fgPressable({ fartherState.value = !fartherState.value })
                    .padding(vertical = 12.dp)
                    .testTag("market-nearby-farther"),
                color = palette.accent,
                style = FgType.label14Bold,
            )
        }
        // The add-business link is the column's last child whatever the results are. Its press
        // label announces that it opens in a browser, and openLink receives the Context captured
        // from LocalContext in MarketScreen.
        Row(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .fgPressable(
                    { openLink(appContext, url, localized) },
                    label = MarketText.opensInBrowser(localized),
                )
                .testTag("business-add-link"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description because the text beside it already names the action.
            FgIcon(FgIcons.arrowOutward, null, Modifier.size(18.dp), palette.accent)
            Text(
                text = MarketText.addBusiness(localized),
                color = palette.accent,
                style = fgType(17f, true),
            )
        }
    }
}

/**
 * Returns a new 16dp shape on each call. The search field and the cards use it so their corners
 * match.
 */
private fun corner(): RoundedCornerShape = RoundedCornerShape(16.dp)

/**
 * A single-line search box. The prompt Text sits under the BasicTextField in the same Box and
 * shows only while the query is empty, because BasicTextField draws no hint of its own.
 */
@Composable
private fun MarketSearchField(query: String, onChange: (String) -> Unit, spanish: Boolean) {
    val palette = FgTheme.palette
    val cornerShape = corner()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cornerShape)
            .background(palette.panel)
            .border(1.dp, palette.rule, cornerShape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FgIcon(FgIcons.search, null, Modifier.size(20.dp), palette.muted)
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (query.isEmpty()) {
                Text(MarketText.searchPrompt(spanish), color = palette.muted, style = FgType.body17)
            }
            // The content description names the field for screen readers, because the visible
            // prompt is a separate Text that disappears once typing starts.
            BasicTextField(
                value = query,
                onValueChange = onChange,
                singleLine = true,
                textStyle = FgType.body17.copy(color = palette.ink),
                cursorBrush = SolidColor(palette.accent),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = MarketText.search(spanish) }
                    .testTag("market-search")
            )
        }
        // The clear icon appears only while there is text. Its 44dp pressable box minus 12dp
        // padding on each side leaves a 20dp glyph, matching the search icon. Clearing goes
        // through the same onChange as typing.
        if (query.isNotEmpty()) {
            FgIcon(
                FgIcons.clear,
                MarketText.clearSearch(spanish),
                Modifier
                    .size(44.dp)
                    .fgPressable(onClick = { onChange("") })
                    .padding(12.dp),
                palette.muted
            )
        }
    }
}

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
    // Prepending null makes the first tile the unfiltered choice. The when in icon covers five
    // entries with no else, so there are six tiles: two full rows of three, or six single-tile
    // rows in large mode.
    val options: List<MarketCategory?> = listOf(null) + MarketCategory.entries
    // Large text gets a single column so labels stay readable.
    val columns = if (large) 1 else 3
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        for (rowOptions in options.chunked(columns)) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                for (cat in rowOptions) {
                    // null equals null, so the unfiltered tile is the active one whenever no
                    // category is chosen.
                    val active = cat == selected
                    // clip comes before background so the fill follows the 11dp corners. The
                    // selected semantics tells accessibility services which tile is active, not
                    // just its colour.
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

// Grid that lays out the market periods in rows (one per row when large, otherwise three)
// and draws each period as a selectable cell.
@Composable
private fun MarketPeriodGrid(
    period: MarketPeriod?,
    onSelect: (MarketPeriod) -> Unit,
    spanish: Boolean,
    large: Boolean,
) {
    val palette = FgTheme.palette
    // Large mode gives each period its own row. Otherwise chunked(3) groups them in threes, and
    // unlike the category grid a shorter last row gets no spacer padding, so its weighted cells
    // can be wider than those above.
    val rows =
        if (large) MarketPeriod.entries.map { listOf(it) }
        else MarketPeriod.entries.chunked(3)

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
                entries.forEach { entry ->
                    val selected = entry == period
                    // A null period, as while the saved list is showing, leaves every cell
                    // unselected. The selected cell is lifted onto the panel colour with a bold
                    // caption.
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

/**
 * A saved-list toggle whose bookmark fills and whose selected semantics follow on. The 44dp
 * minimums keep the touch target at least 44 by 44 even with a short label.
 */
@Composable
private fun MarketSavedButton(on: Boolean, onClick: () -> Unit, spanish: Boolean) {
val palette = FgTheme.palette
Row(
modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 44.dp).fgPressable(onClick).semantics {
    selected = on
}.testTag("market-period-saved"),
horizontalArrangement = Arrangement.spacedBy(6.dp),
verticalAlignment = Alignment.CenterVertically
) {
FgIcon(if (on) FgIcons.bookmarkFill else FgIcons.bookmark, null, Modifier.size(18.dp), palette.accent)
Text(text = MarketText.saved(spanish), color = palette.accent, style = FgType.caption12Bold)
}
}

@Composable
private fun MarketNearbyButton(nearMe: MarketNearMe, onClick: () -> Unit, spanish: Boolean) {
val palette = FgTheme.palette
// An empty title falls back to the "off" label
val title = nearMe.title.ifEmpty { NearMeText.buttonOff(spanish) }
Row(
modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 44.dp).fgPressable(onClick).semantics(mergeDescendants = true) {
    // Merging descendants gives the icon and label one accessibility node. While near-me is
    // enabled the turn-off hint is appended to the title, and on or off is reported separately
    // through stateDescription.
    contentDescription = title + if (nearMe.enabled) NearMeText.turnOff(spanish) else ""
    stateDescription = if (nearMe.enabled) NearMeText.stateOn(spanish) else NearMeText.stateOff(spanish)
}.testTag("market-nearby"),
horizontalArrangement = Arrangement.spacedBy(6.dp),
verticalAlignment = Alignment.CenterVertically
) {
// The filled location icon marks the enabled state visually, matching the stateDescription above.
FgIcon(if (nearMe.enabled) FgIcons.locationFill else FgIcons.location, null, Modifier.size(18.dp), palette.accent)
Text(text = title, color = palette.accent, style = FgType.caption12Bold)
}
}

// Status line for the market screen, with an optional spinner before the text.
@Composable
private fun MarketStatusLine(text: String, tag: String, spinner: Boolean) {
    val palette = FgTheme.palette
    Row(
        modifier = Modifier.testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is optional per call and sits before the text in the row.
        if (spinner) FgActivityIndicator(color = palette.secondaryInk, size = 18.dp)
        Text(text, color = palette.muted, style = FgType.body16)
    }
}

// Message followed by a tappable retry label.
@Composable
private fun MarketRetryBlock(text: String, tag: String, spanish: Boolean, onRetry: () -> Unit) {
    val palette = FgTheme.palette
    Column(modifier = Modifier.testTag(tag), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(text, color = palette.muted, style = FgType.body16)
        // The retry label's test tag is built from the block's tag, so market-catalog-error gives
        // market-catalog-error-retry. The 44dp minimum height keeps it a full touch target.
        Text(
            text = MarketText.retry(spanish),
            color = palette.accent,
            style = FgType.label15Bold,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .fgPressable(onClick = onRetry)
                .padding(vertical = 12.dp)
                .testTag("$tag-retry"),
        )
    }
}

// Heading for a market section: its title and its count, stacked in a column when large
// is set and laid out in a row otherwise.
@Composable
private fun MarketResultHeading(title: String, count: String, large: Boolean) {
    val palette = FgTheme.palette
    // The title and count are kept as composable lambdas so the same two Texts can be placed in
    // either layout below without repeating their styling.
    val titleContent = @Composable {
        Text(
            title,
            Modifier
                .semantics { heading() }
                .testTag("market-section-title"),
            color = palette.ink,
            style = fgType(20f, true),
        )
    }
    val countContent = @Composable {
        Text(
            count,
            Modifier.testTag("business-directory-count"),
            color = palette.muted,
            style = FgType.caption12,
        )
    }
    if (large) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            titleContent()
            countContent()
        }
    } else {
        // In the row layout the title takes all the width left after the 8dp gap and the count.
        // Bottom alignment lines the smaller count up with the title's lower edge.
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.weight(1f)) { titleContent() }
            Spacer(Modifier.size(8.dp))
            countContent()
        }
    }
}

/**
 * A text stack shared by rows and cards: category, name and subtitle, then either shop hours with
 * the owner badge or sale dates, then the neighbourhood and distance. Shop details and dates never
 * both appear, because one needs a shop and the other needs none.
 */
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
                // describe receives null when the shop has no hours object at all.
                MarketShopHours.describe(shop.hours?.periods(context.displayedDay), spanish)
            }
            Text(hoursText, color = colors.muted, style = FgType.caption12)
            // Comparing with true treats a null businessClaimed the same as false, so no badge is
            // shown.
            if (shop.businessClaimed == true) {
                Text(
                    MarketText.verifiedOwner(spanish),
                    color = colors.muted,
                    style = FgType.caption12,
                )
            }
        }
        if (item.shop == null) {
            Text(MarketDates.dates(item.listing, spanish), color = colors.muted, style = FgType.caption12)
        }
        item.listing.neighborhood?.let { neighborhood ->
            Text(neighborhood, color = colors.muted, style = FgType.caption12)
        }
        val center = context.center
        // hasCoordinate guards the !! below, which throws if either latitude or longitude is null.
        // distanceMeters can still return null, and then no distance line is drawn.
        if (center != null && item.listing.hasCoordinate) {
            val meters = NearMeRules.distanceMeters(
                center.latitude, center.longitude,
                item.listing.latitude!!, item.listing.longitude!!,
            )
            if (meters != null) {
                Text(NearMeText.distance(meters, spanish), color = colors.muted, style = FgType.caption12)
            }
        }
    }
}

@Composable
private fun MarketBookmark(item: MarketItem, context: MarketRowContext) {
    val colors = FgTheme.palette
    // Saved is membership of item.id in the host's set. Tapping only passes the id to
    // onToggleSaved, and the icon changes once the host supplies a new set.
    val saved = item.id in context.saved
    FgIcon(
        id = if (saved) FgIcons.bookmarkFill else FgIcons.bookmark,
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
 * Farther items are dimmed to 60% opacity and get a stateDescription explaining why; near items
 * get full opacity and an empty Modifier. Since farther is false without a center, everything is
 * full opacity while near-me has no center.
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

@Composable
private fun MarketRow(item: MarketItem, context: MarketRowContext) {
    val c = FgTheme.palette
    // marketFarther is applied to the whole column, so dimming covers the bookmark and the divider
    // too.
    Column(modifier = Modifier.fillMaxWidth().marketFarther(item, context).padding(vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Large layout puts the text across the full width with the bookmark on a line below it.
        if (context.large) {
            // Large mode drops the thumbnail. Only the text area opens the item; the bookmark is a
            // separate sibling, so pressing it toggles saved without opening.
            Box(Modifier.fillMaxWidth().fgPressable(onClick = { context.onOpen(item) }).testTag(MarketTags.row(item)), contentAlignment = Alignment.TopStart) { MarketWords(item, context) }
            Row { Spacer(Modifier.weight(1f)); MarketBookmark(item, context) }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The thumbnail and words share one pressable area and test tag. The bookmark sits
                // outside it at the end of the outer row.
                Row(Modifier.weight(1f).fgPressable(onClick = { context.onOpen(item) }).testTag(MarketTags.row(item)), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    MarketThumbnail(item)
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { MarketWords(item, context) }
                }
                MarketBookmark(item, context)
            }
        }

        HorizontalDivider(color = c.rule)
    }
}

@Composable
private fun MarketThumbnail(item: MarketItem) {
    val palette = FgTheme.palette
    val rounded = RoundedCornerShape(10.dp)
    val shop = item.shop
    val modifier = Modifier.size(52.dp, 60.dp).clip(rounded)
    // Shops show their logo. Other listings show the category icon on the action colour. Both use
    // the same 52 by 60dp rounded clip.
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

/**
 * ContentScale.Fit shows the whole logo inside the box with panel colour around it. The
 * placeholder passed to MarketImage is the shop name's first character, uppercased.
 */
@Composable
fun MarketShopLogo(shop: MarketShop, modifier: Modifier) {
    val palette = FgTheme.palette
    Box(
        modifier = modifier.background(palette.panel),
        contentAlignment = Alignment.Center,
    ) {
        MarketImage(
            source = shop.logo,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            placeholder = {
                Text(
                    text = shop.name.take(1).uppercase(),
                    color = palette.accent,
                    style = fgType(22.0f, true),
                )
            },
        )
    }
}

@Composable
fun MarketArtwork(listing: MarketListing, hero: Boolean, modifier: Modifier) {
    val palette = FgTheme.palette
    // The image fills the full-width box. The fallback content is the category icon, 58dp in hero
    // mode or 38dp otherwise. In hero mode the literal LOCAL word comes first and a weighted
    // spacer pushes the icon to the right edge.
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
                    Spacer(Modifier.weight(1f))
                }
                FgIcon(listing.category.icon(), null, Modifier.size(if (hero) 58.dp else 38.dp), palette.accent)
            }
        }
    }
}

@Composable
private fun MarketCard(
    item: MarketItem,
    hero: Boolean,
    context: MarketRowContext,
) {
    val palette = FgTheme.palette
    // marketFarther comes before clip, so dimming and its state note cover the whole card,
    // bookmark row included. The open callback is remembered per context and item so the pressable
    // keeps a stable lambda.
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
            // Hero artwork is 140dp tall and other cards are 85dp.
            MarketArtwork(item.listing, hero, Modifier.height(if (hero) 140.dp else 85.dp))

            Box(modifier = Modifier.padding(13.dp)) { MarketWords(item, context) }
        }

        // The bookmark sits outside the pressable area above.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            Spacer(modifier = Modifier.weight(1f))
            MarketBookmark(item, context)
        }
    }
}

// Discovery layout: the first vendor as a hero card, the first two sales as cards, the other
// vendors and sales as rows, then shops and deals under their own heading.
@Composable
private fun MarketWeekend(discovery: MarketRules.Discovery, context: MarketRowContext) {
    // Nothing here has its own container, so cards, rows and the heading land directly in the
    // caller's column and take its 18dp spacing. The everyday heading appears only when there is
    // at least one everyday item.
    val palette = FgTheme.palette
    discovery.hero?.let { MarketCard(it, true, context) }
    for (item in discovery.cards) MarketCard(item, false, context)
    for (item in discovery.rows) MarketRow(item, context)
    if (discovery.everyday.isNotEmpty()) {
        Text(
            MarketText.everydayLocal(context.spanish),
            Modifier.semantics { heading() },
            color = palette.ink,
            style = fgType(20f, true),
        )
        for (item in discovery.everyday) MarketRow(item, context)
    }
}

// State setters used by the market screen's callbacks to store a chosen
// category, period or search text in their remembered state.

private fun setMarketCategory(state: MutableState<MarketCategory>, category: MarketCategory) {
    // The state type here is non-null, so this cannot clear the category the way the grid's null
    // tile does.
    state.value = category
}

private fun setMarketPeriod(state: MutableState<MarketPeriod>, period: MarketPeriod) {
    // Unlike the period grid's inline callback, this writes only the period and leaves saved-only
    // and the farther fold untouched.
    state.value = period
}

private fun setMarketSearch(state: MutableState<String>, query: String) {
    // The query is stored exactly as given; no trimming or case change happens here.
    state.value = query
}
