/*
 * Drives MainActivity against the stub feed. It opens the night market's details, taps follow on
 * its organizer without Extras, and checks that the Extras offer starts AuthAccountActivity. The
 * rule chain starts the server before the activity.
 */
package com.ixlevo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixlevo.stubs.FeedRoutes
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ExtrasOfferTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // The stand-in feed answers from before the activity starts.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubServerRule(FeedRoutes)).around(rule)

    @Test
    fun followWithoutExtrasOffersTheAccountScreen() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Tower District Night Market").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Tower District Night Market").performClick()
        // The follow button's tag is a prefix plus the event id.
        val follow = "follow-organizer-managed:live-night-market"
        rule.waitUntil(5_000) { rule.onAllNodesWithTag(follow).fetchSemanticsNodes().isNotEmpty() }
        // The button is scrolled into view before it is clicked.
        rule.onNodeWithTag(follow).performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("follow-extras-offer").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("follow-extras-offer").performClick()
        // Robolectric's shadow records the intent the activity started.
        val started = shadowOf(rule.activity).nextStartedActivity
        // If the intent has no component, the check compares null with the class name and fails.
        assertEquals(AuthAccountActivity::class.java.name, started.component?.className)
    }
}
