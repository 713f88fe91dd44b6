package com.ixlevo

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.ixlevo.stubs.FeedRoutes
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MutedFromSettingsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // The stand-in feed answers from before the activity starts.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubServerRule(FeedRoutes)).around(rule)

    // Tomorrow's event, never saved; its organizer is muted.
    private val id = "managed:live-poetry-open-mic"

    private fun waitFor(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun anOrganizerMutedFromDetailsIsUnmutedInSettingsHiddenAndMuted() {
        waitFor(FgTags.day(1))
        rule.runOnUiThread { grantTestExtras(rule.activity) }
        rule.onNodeWithTag(FgTags.day(1)).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Poetry Open Mic").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Poetry Open Mic").performClick()
        waitFor("event-mute-organizer")
        rule.onNodeWithTag("event-mute-organizer").performScrollTo().performClick()
        waitFor("confirm-exclusion")
        rule.onNodeWithTag("confirm-exclusion").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("confirm-exclusion").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag(FgTags.DETAIL_DONE).performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag(FgTags.event(id)).fetchSemanticsNodes().isEmpty() }

        // Settings → Hidden and muted: unmute, then back to settings and done.
        rule.onNodeWithTag(FgTags.SETTINGS).performClick()
        rule.onNodeWithTag(FgTags.SETTINGS_HIDDEN_MUTED).performClick()
        val unmute = SemanticsMatcher("an unmute button") {
            it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("unmute-") == true
        }
        waitFor("hidden-muted-page")
        rule.onNodeWithTag("hidden-muted-page").performScrollToNode(unmute)
        rule.onNode(unmute).performClick()
        rule.onNodeWithTag(FgTags.SETTINGS_BACK).performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("hidden-muted-page").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag(FgTags.SETTINGS_DONE).performClick()

        waitFor(FgTags.event(id))
    }
}
