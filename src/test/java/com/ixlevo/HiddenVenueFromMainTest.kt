/*
 * Runs MainActivity against the stub feed. With Extras, it opens tomorrow's open mic, saves it and
 * hides its venue, then reaches the recovery screen from the You tab's note on the saved event.
 * After unmuting there, the event must return to the Events list.
 */
package com.ixlevo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixlevo.stubs.FeedRoutes
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HiddenVenueFromMainTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // The stand-in feed answers from before the activity starts.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubServerRule(FeedRoutes)).around(rule)

    // Tomorrow's event, at a street address (so its venue can be hidden).
    private val id = "managed:live-poetry-open-mic"

    /**
     * Waits up to 10 s for any node with the tag.
     */
    private fun waitFor(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aHiddenVenueDropsItsEventsUntilTheRecoveryScreenRestoresIt() {
        rule.openTheOpenMicWithExtras()
        // Saved first, so the You tab's note on it leads to the recovery screen.
        waitFor(FgTags.save(id))
        // The event is saved before its venue is hidden, so the You tab keeps an entry for it.
        rule.onNodeWithTag(FgTags.save(id)).performScrollTo().performClick()
        rule.onNodeWithTag("event-exclusions-venue").performScrollTo().performClick()
        rule.confirmExclusionAndClose(id)

        rule.onNodeWithText("You").performClick()
        // The recovery entry's tag carries the saved event's id.
        waitFor("saved-recovery-$id")
        rule.onNodeWithTag("saved-recovery-$id").performClick()
        rule.unmuteFirstHidden()
        rule.onNodeWithTag("hidden-muted-done").performClick()

        rule.onNodeWithText("Events").performClick()
        // Back on Events, the event shows again once its venue is unmuted.
        waitFor(FgTags.event(id))
    }
}
