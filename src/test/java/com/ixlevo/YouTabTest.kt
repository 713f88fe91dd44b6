package com.ixlevo

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YouTabTest {
    @get:Rule
    val rule = createComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val feed = app.assets.open("managed-feed.json").use { ManagedFeedDecoder.decodeStrict(it.readBytes()) }
    private val now = Instant.parse("2026-12-16T20:00:00Z")
    private val toyDrive = feed.events.first { it.id == "managed:bundled-toy-drive" }
    private val nightMarket = feed.events.first { it.id == "managed:bundled-night-market" }
    private val nearMe = NearMeHandle(app, enabled = false, showFarther = false)

    private fun follow(access: FollowAccessSnapshot, mutes: MuteRules = MuteRules({ null }, {})) =
        YouFollow(FollowStore({ null }, { _, _ -> }), mutes, access, {}, null, null)

    @Test
    fun aHiddenVenueDropsItsEventsUntilTheRecoveryScreenUnmutesIt() {
        val mutes = MuteRules({ null }, {})
        val follow = follow(FollowAccessSnapshot(true, true, true, true, true, false), mutes)
        var request by mutableStateOf<MuteRequest?>(null)
        var recovery by mutableStateOf(false)
        rule.setContent {
            FgTheme {
                val asked = request
                when {
                    recovery -> MuteRecoveryScreen(follow, feed, false, now, {})
                    asked != null -> MuteActionSheet(follow, asked, feed, false, now) { request = null; recovery = true }
                    else -> MuteDetailsControls(follow, toyDrive, null, feed, false, now) { request = it }
                }
            }
        }
        rule.onNodeWithTag("event-exclusions-venue").performClick()
        rule.onNodeWithTag("confirm-exclusion").performClick()
        rule.waitForIdle()
        assertFalse(toyDrive in mutes.visibleUpcoming(feed, now))

        val unmute = "unmute-${mutes.venues.single().id}"
        rule.onNodeWithTag("hidden-muted-page").performScrollToNode(hasTestTag(unmute))
        rule.onNodeWithTag(unmute).performClick()

        assertTrue(toyDrive in mutes.visibleUpcoming(feed, now))
    }

    @Test
    fun followWithoutExtrasShowsTheExplanationAndFollowsNothing() {
        val unpaid = FollowAccessSnapshot(true, true, false, false, false, false)
        val follow = follow(unpaid)
        rule.setContent {
            FgTheme {
                var subject by remember { mutableStateOf<FollowSubject?>(null) }
                val asked = subject
                if (asked == null) FollowDetailsButtons(follow, toyDrive, false) { subject = it }
                else FollowExtrasSheet(follow, asked, toyDrive, false) { subject = null }
            }
        }
        rule.onNodeWithTag("follow-organizer-${toyDrive.id}").performClick()

        rule.onNodeWithTag("follow-extras-state-inactive").assertIsDisplayed()
        assertTrue(follow.follows.organizers.isEmpty())
    }
}
