package com.ixlevo

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.ixlevo.stubs.FeedRoutes
import com.ixlevo.stubs.PosterRoutes
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EventsFromRootTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // The stand-in feed and poster hosts answer from before the activity starts.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubServerRule(FeedRoutes, PosterRoutes)).around(rule)

    private fun waitFor(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()

    private fun detail(tag: String): SemanticsNodeInteraction =
        rule.onNodeWithTag(FgTags.DETAIL_SCROLL).performScrollToNode(hasTestTag(tag)).let { rule.onNodeWithTag(tag) }

    // The details' warning that the event's pin is only approximate.
    private fun approximateNoted() = rule.onAllNodesWithText(ApproximationText.pin(false)).fetchSemanticsNodes().isNotEmpty()

    private fun menu(item: String) {
        rule.onNodeWithTag(FgTags.TOOLS_MENU).performClick()
        rule.onNodeWithTag(item).performClick()
    }

    // One test: the app's process-wide objects (auth runtime, feed) start once per JVM.
    @Test
    fun planBrowseFilterOpenSaveUndoShareSearchAndNoteApproximatePins() {
        val market = "managed:live-farmers-market"
        waitFor(FgTags.event("managed:live-night-market"))
        // The plan button lays out tonight, then tomorrow, as lanes.
        rule.onNodeWithTag(FgTags.PLAN_TONIGHT).performClick()
        waitFor(FgTags.PLAN_LANES)
        rule.onNodeWithTag(FgTags.day(1)).performClick()
        waitFor(FgTags.PLAN_DAY)
        assertTrue(gone(FgTags.PLAN_LANES))
        rule.onNodeWithTag(FgTags.PLAN_DAY).performClick()
        waitFor(FgTags.planBar("managed:live-poetry-open-mic"))
        // A day on the strip shows that day's events.
        rule.onNodeWithTag(FgTags.day(3)).performClick()
        waitFor(FgTags.event("managed:live-youth-soccer-clinic"))
        assertTrue(gone(FgTags.event("managed:live-night-market")))
        // Choose date: the picker's day shows its events.
        menu(FgTags.TOOLS_CHOOSE_DATE)
        val carShowDay = fresnoToday(Instant.now()).plusDays(4)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(carShowDay.year, carShowDay.monthValue - 1, carShowDay.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor(FgTags.event("managed:live-car-show"))
        assertTrue(gone(FgTags.event("managed:live-youth-soccer-clinic")))
        // All upcoming, filtered to food: the market shows, the clinic doesn't.
        menu(FgTags.TOOLS_ALL_UPCOMING)
        val food = rule.onNodeWithTag(FgTags.category(Category.FOOD.id))
        food.performClick()
        waitFor(FgTags.event(market))
        assertTrue(gone(FgTags.event("managed:live-youth-soccer-clinic")))
        // Tapping the selected chip clears the filter.
        food.performClick()
        waitFor(FgTags.event("managed:live-youth-soccer-clinic"))
        food.performClick()
        rule.onNodeWithTag(FgTags.event(market)).performClick()
        waitFor(FgTags.DETAIL_SCROLL)

        // Its flyer loads from the poster host.
        rule.waitUntil(10_000) {
            rule.onNodeWithTag(FgTags.DETAIL_SCROLL).performScrollToNode(hasTestTag(FgTags.DETAIL_POSTER))
            rule.onAllNodes(hasTestTag(FgTags.DETAIL_POSTER) and hasContentDescription(DetailsText.flyerDescription(false)))
                .fetchSemanticsNodes().isNotEmpty()
        }

        // Save, unsave, and the undo bar puts it back. The market's pin is exact, saved or not.
        assertFalse(approximateNoted())
        detail(FgTags.save(market)).performClick()
        assertFalse(approximateNoted())
        rule.onNodeWithTag(FgTags.save(market)).performClick()
        waitFor(FgTags.SAVED_UNDO)
        rule.onNodeWithTag(FgTags.SAVED_UNDO).performClick()
        rule.waitUntil(5_000) { gone(FgTags.SAVED_UNDO) }
        val saved = SavedEvents.fromPreferences(rule.activity.getSharedPreferences("fulton-grid", 0))
        assertEquals(fresnoToday(Instant.now()).plusDays(2).toString(), saved.entries.single { it.eventID == market }.day)

        // Share as text, SMS invite and directions hand their intents to other apps.
        val started = shadowOf(rule.activity)
        detail(FgTags.share(market)).performClick()
        val send = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Farmers Market"))
        rule.onNodeWithTag(FgTags.message(market)).performClick()
        val sms = started.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to "smsto:", sms.action to sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("Farmers Market"))
        rule.onNodeWithTag(FgTags.navigate(market)).performClick()
        val directions = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "geo:0,0?q=36.6868,-119.7791(Cherry%20Avenue%20lot)", directions.action to directions.dataString)

        // Search from the section menu opens its result.
        rule.onNodeWithTag(FgTags.DETAIL_DONE).performClick()
        rule.waitUntil(5_000) { gone(FgTags.DETAIL_SCROLL) }
        menu(FgTags.TOOLS_SEARCH)
        rule.onNodeWithTag(FgTags.SEARCH_FIELD).performTextInput("soccer")
        waitFor(FgTags.event("managed:live-youth-soccer-clinic"))
        rule.onNodeWithTag(FgTags.event("managed:live-youth-soccer-clinic")).performClick()
        waitFor(FgTags.DETAIL_SCROLL)
        // The feed marks the clinic's location approximate; it isn't saved.
        rule.waitUntil(5_000) { approximateNoted() }
        // Show on map leaves the details and the search for the clinic's day on the map.
        detail("details-show-on-map").performClick()
        waitFor(FgTags.MAP)
        assertTrue(gone(FgTags.DETAIL_SCROLL) && gone(FgTags.SEARCH_FIELD))

        // Map for today, from the gear's long-press menu, closes an open search.
        menu(FgTags.TOOLS_SEARCH)
        waitFor(FgTags.SEARCH_FIELD)
        rule.onNodeWithTag("premium-settings").performTouchInput { longClick() }
        rule.onNodeWithTag("settings-menu-map-today").performClick()
        rule.waitUntil(5_000) { gone(FgTags.SEARCH_FIELD) }
        waitFor(FgTags.MAP)

        // About this data, from the section menu.
        menu(FgTags.TOOLS_ABOUT_DATA)
        waitFor(FgTags.ABOUT_DATA_SCROLL)
    }
}
