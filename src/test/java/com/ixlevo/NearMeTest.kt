package com.ixlevo

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlevo.stubs.FeedRoutes
import com.ixlevo.stubs.MarketRoutes
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NearMeTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // The stand-in feed and market answer from before the activity starts.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubServerRule(FeedRoutes, MarketRoutes)).around(rule)

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Near me off, through the consent sheet to the system prompt, answered with [results].
    private fun answerPrompt(vararg results: Int) {
        rule.onNodeWithTag(FgTags.PROXIMITY_TOGGLE).performClick()
        rule.onNodeWithTag(FgTags.PROXIMITY_CONSENT_TITLE).assertExists()
        rule.onNodeWithTag(FgTags.PROXIMITY_ENABLE).performClick()
        rule.waitForIdle()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
    }

    // One app process per class (the auth runtime is installed once), so the three answers are one path.
    @Test
    fun deniedThenApproximateShowTheirNoticesAndPreciseKeepsOnlyTheEventsAndListingsWithinAMile() {
        waitFor("Tower District Night Market")
        rule.onNodeWithTag("discovery-tools").performClick()
        rule.onNodeWithTag("discovery-tools-all-upcoming").performClick()
        waitFor("Farmers Market")

        // A first refusal: the system would still show a rationale.
        shadowOf(rule.activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        answerPrompt(PERMISSION_DENIED, PERMISSION_DENIED)
        waitFor(NearMeText.problem(NearMeProblem.DENIED, false))

        shadowOf(rule.activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        answerPrompt(PERMISSION_DENIED, PERMISSION_GRANTED)
        waitFor(NearMeText.problem(NearMeProblem.APPROXIMATE, false))

        // At the night market; the open mic is about 0.1 mi away, the rest farther than a mile.
        locateAtTheNightMarket(rule.activity)
        rule.onNodeWithTag(FgTags.PROXIMITY_TOGGLE).performClick()
        waitFor("About 0.0 mi")
        waitFor("About 0.1 mi")
        assertTrue(rule.onAllNodesWithText("Farmers Market").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText(NearMeText.fartherLine(3, false, false)).assertExists()
        assertTrue(rule.onAllNodesWithTag(FgTags.PROXIMITY_PROBLEM).fetchSemanticsNodes().isEmpty())

        // The market shares the fix: the honey stand (0.1 mi) stays, the coffee deal (1.4 mi) folds away.
        rule.onNodeWithTag(FgTags.TAB_MARKET).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("market-row-vendor-honey").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.onAllNodesWithTag("market-row-deal-coffee").fetchSemanticsNodes().isEmpty())
    }
}
