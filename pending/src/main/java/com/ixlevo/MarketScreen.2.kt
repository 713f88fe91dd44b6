package com.ixlevo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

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
    // The whole body is one scrolling column, so every result row is composed at once rather than
    // lazily.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 12.dp, bottom = 32.dp)
            .testTag("market-list"),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            text = MarketText.title(localized),
            modifier = Modifier
                .semantics { heading() }
                .testTag("local-market-title"),
            color = palette.ink,
            style = fgType(32f, true),
        )
        MarketSearchField(searchState.value, { searchState.value = it }, localized)
        MarketCategoryGrid(categoryState.value, { categoryState.value = it }, localized, wide)
        // While the saved list is shown no period is highlighted; picking one leaves the saved list.
        MarketPeriodGrid(
            if (savedOnlyState.value) null else periodState.value,
            {
                // Choosing a period leaves the saved list and collapses the farther list, so the
                // new period starts from its nearest results.
                savedOnlyState.value = false
                periodState.value = it
                fartherState.value = false
            },
            localized,
            wide,
        )
        if (wide) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MarketSavedButton(
                    savedOnlyState.value,
                    {
                        // Toggling the saved list in either direction also collapses the farther
                        // list.
                        savedOnlyState.value = !savedOnlyState.value
                        fartherState.value = false
                    },
                    localized,
                )
                MarketNearbyButton(
                    nearMe,
                    {
                        // The nearby toggle is delegated to nearMe; only the farther expansion is
                        // reset here.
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
                // The weighted spacer pushes the nearby button to the far edge. Its 8 dp minimum
                // keeps a gap when the row is tight.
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
        // The four status blocks are independent, so catalog and shops notices can appear
        // together, each with its own retry.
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
        // Copied into a local so the null check below smart-casts; a MutableState's value is not
        // stable enough for Kotlin to smart-cast it.
        val category = categoryState.value
        MarketResultHeading(
            when {
                // The saved list outranks a selected category in the heading, because the saved
                // toggle does not clear the category.
                savedOnlyState.value -> MarketText.savedTitle(localized)
                category != null -> MarketText.category(category, localized)
                else -> MarketText.aroundTheNeighborhood(localized)
            },
            MarketText.count(nearMeList.count, localized),
            wide,
        )
        // The empty notice waits until nearby loading ends, so an empty list is not reported while
        // results may still arrive. The near-me empty message takes precedence over the general
        // one.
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
            // Discovery layout is used only when MarketRules.isDiscovery accepts the current
            // category, saved flag and search text. Otherwise the items are listed in the order
            // they are given.
            MarketWeekend(MarketRules.discovery(items), rowContext)
        } else {
            for (item in items) {
                MarketRow(item, rowContext)
            }
        }
        // The farther link appears only when there are farther results. Tapping it flips their
        // expansion.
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
        // The 44 dp minimum height keeps the link a usable touch target.
        Row(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .fgPressable(
                    { openLink(appContext, url, localized) },
                    onClickLabel = MarketText.opensInBrowser(localized),
                )
                .testTag("business-add-link"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it carries the label.
            FgIcon(FgIcons.arrowOutward, null, Modifier.size(18.dp), palette.accent)
            Text(
                text = MarketText.addBusiness(localized),
                color = palette.accent,
                style = fgType(17f, true),
            )
        }
    }
}
