/*
 * Mutes an organizer from an event's details in the running app, then unmutes it through Settings
 * → Hidden and muted and waits for the event to show again. The rule chain starts the server
 * serving FeedRoutes before the activity launches.
 */
package com.ixlevo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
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
class MutedFromSettingsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // The stand-in feed answers from before the activity starts.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubServerRule(FeedRoutes)).around(rule)

    // Tomorrow's event, never saved; its organizer is muted.
    private val id = "managed:live-poetry-open-mic"

    @Test
    fun anOrganizerMutedFromDetailsIsUnmutedInSettingsHiddenAndMuted() {
        rule.openTheOpenMicWithExtras()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("event-mute-organizer").fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo brings the mute control into view before the click, since it may lie
        // below the visible part of the details.
        rule.onNodeWithTag("event-mute-organizer").performScrollTo().performClick()
        rule.confirmExclusionAndClose(id)

        // Settings → Hidden and muted: unmute, then back to settings and done.
        rule.onNodeWithTag(FgTags.SETTINGS).performClick()
        rule.onNodeWithTag(FgTags.SETTINGS_HIDDEN_MUTED).performClick()
        rule.unmuteFirstHidden()
        rule.onNodeWithTag(FgTags.SETTINGS_BACK).performClick()
        // Waiting for the hidden-muted page to disappear makes sure Back has finished before Done
        // is tapped.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("hidden-muted-page").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag(FgTags.SETTINGS_DONE).performClick()

        // The event's row reappearing in the list shows the unmute took effect once settings
        // closed.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(FgTags.event(id)).fetchSemanticsNodes().isNotEmpty() }
    }
}
