package com.ixlevo

import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixlevo.stubs.MarketRoutes
import com.ixlevo.stubs.StubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MarketTabTest {
    @get:Rule
    val rule = createComposeRule()

    private val restarts = mutableIntStateOf(0)

    @After
    fun stopServer() = StubServer.stop()

    /** The tab as the root shows it; each restart composes it anew, with a new saved store. */
    private fun showTab() = rule.setContent {
        FgTheme {
            key(restarts.intValue) {
                val repository = remember { MarketRepository(MarketHttpSource(MarketRemoteConfig.established)) }
                MarketTab(repository, false, MarketNearMe.off)
            }
        }
    }

    private fun waitFor(tag: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(tag: String): SemanticsNodeInteraction = rule.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun loadsFiltersOpensAndKeepsAFavourite() {
        StubServer.start(MarketRoutes)
        showTab()
        waitFor("market-row-vendor-honey")
        waitFor("business-row-biz-taqueria")

        // Period: tomorrow's garage sale shows at any time, not today.
        tap("market-period-anytime")
        rule.onNodeWithTag("market-row-yard-figgarden").assertExists()
        tap("market-period-today")
        rule.onNodeWithTag("market-row-yard-figgarden").assertDoesNotExist()
        rule.onNodeWithTag("market-row-deal-coffee").assertExists()
        // Category: shops only.
        tap("market-category-shops")
        rule.onNodeWithTag("business-row-biz-taqueria").assertExists()
        rule.onNodeWithTag("market-row-vendor-honey").assertDoesNotExist()
        // Search, over all categories.
        tap("market-category-all")
        rule.onNodeWithTag("market-search").performTextInput("honey")
        rule.onNodeWithTag("market-row-vendor-honey").assertExists()
        rule.onNodeWithTag("business-row-biz-taqueria").assertDoesNotExist()

        // A listing's details, and its favourite.
        tap("market-row-vendor-honey")
        rule.onNodeWithTag("market-detail-title").assertTextEquals("Tower Honey Co.")
        tap("market-detail-save")
        rule.onNodeWithTag("market-detail-done").performClick()

        // A shop's details, completed from the portal's detail RPC.
        rule.onNodeWithTag("market-search").performTextReplacement("taquer")
        tap("business-row-biz-taqueria")
        rule.onNodeWithTag("business-detail-title").assertTextEquals("Taquería El Sol")
        waitFor("business-menu-heading")
        rule.onNodeWithTag("market-detail-done").performClick()

        // After a restart the saved list holds the favourite.
        restarts.intValue++
        tap("market-period-saved")
        waitFor("market-row-vendor-honey")
        rule.onNodeWithTag("business-row-biz-taqueria").assertDoesNotExist()
    }

    @Test
    fun aCatalogFailureShowsItsError() {
        // No stand-in answers.
        showTab()
        waitFor("market-catalog-error")
        rule.onNodeWithTag("market-catalog-error-retry").assertExists()
    }
}
