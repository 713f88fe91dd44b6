/*
 * Saves two events from their detail screens on two different days. It then checks that both show
 * in the You tab and the full saved list, swipes one away and brings it back with undo. The server
 * serving FeedRoutes starts before the activity launches, through the rule chain.
 */
package com.ixlevo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.ixlevo.stubs.FeedRoutes
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SavedFromMainTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // The stand-in feed answers from before the activity starts.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubServerRule(FeedRoutes)).around(rule)

    /**
     * Polls every node with the tag, for up to ten seconds, so the wait does not throw while
     * nothing matches yet.
     */
    private fun waitFor(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    // Opens the event's details from the shown day, saves it and closes the details.
    private fun save(title: String, id: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(title).performClick()
        // The save control exists only once the details have loaded, so the test waits before
        // scrolling to it.
        waitFor(FgTags.save(id))
        rule.onNodeWithTag(FgTags.save(id)).performScrollTo().performClick()
        rule.onNodeWithTag(FgTags.DETAIL_DONE).performClick()
    }

    @Test
    fun twoSavesShowInTheTabAndTheFullListAndASwipedOneComesBackWithUndo() {
        val market = "managed:live-night-market"
        val poetry = "managed:live-poetry-open-mic"
        save("Tower District Night Market", market)
        // Day index 1 is selected before the second save, since the open mic is listed on that
        // day.
        rule.onNodeWithTag(FgTags.day(1)).performClick()
        save("Poetry Open Mic", poetry)

        rule.onNodeWithText("You").performClick()
        waitFor(FgTags.savedRow(market))
        rule.onNodeWithTag(FgTags.savedRow(poetry)).assertExists()

        rule.onNodeWithTag(FgTags.YOU_SAVED_SEE_ALL).performClick()
        waitFor(FgTags.SAVED_LIST_SCROLL)
        rule.onNodeWithTag(FgTags.SAVED_LIST_SCROLL).assertExists()
        rule.onNodeWithTag(FgTags.savedRow(poetry)).performTouchInput { swipeLeft() }
        // The row must be gone before the test checks that the other saved row survived the swipe.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag(FgTags.savedRow(poetry)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag(FgTags.savedRow(market)).assertExists()

        rule.onNodeWithTag(FgTags.SAVED_UNDO).performClick()
        waitFor(FgTags.savedRow(poetry))
    }
}
