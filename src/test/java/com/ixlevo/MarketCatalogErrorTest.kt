/*
 * Opens the market tab while the server answers only FeedRoutes, then waits for the catalog error
 * and its retry control. The rule chain makes the server the outer rule, so it is up before the
 * activity launches and goes down only after the activity rule finishes.
 */
package com.ixlevo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.ixlevo.stubs.FeedRoutes
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MarketCatalogErrorTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // Only the feed answers; the market's catalog does not.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubServerRule(FeedRoutes)).around(rule)

    @Test
    fun aCatalogFailureShowsItsError() {
        rule.onNodeWithTag(FgTags.TAB_MARKET).performClick()
        // onAllNodesWithTag is polled because it returns an empty list instead of throwing while
        // the error has not appeared yet.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("market-catalog-error").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("market-catalog-error-retry").assertExists()
    }
}
