package com.ixlevo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixlevo.stubs.FeedRoutes
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EventsTabTest {
    @get:Rule val rule = createComposeRule()

    // The stand-in feed, with its dates moved to the coming days as the server sends it.
    private val feed = ManagedFeedDecoder.decodeStrict(FeedRoutes.moved(File("stubs/data/managed-feed.json").readText()).toByteArray())
    private val now = Instant.now()

    @Test
    fun searchFindsAnEventAndOpensItOnItsDay() {
        var query by mutableStateOf("")
        var opened: Pair<String, String?>? = null
        rule.setContent {
            FgTheme { EventSearchScreen(feed, false, now, query, { query = it }, { id, day -> opened = id to day }, onClose = {}) }
        }
        rule.onNodeWithTag("search-field").performTextInput("soccer")
        val tag = FgTags.event("managed:live-youth-soccer-clinic")
        rule.waitUntil(5_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.onAllNodesWithTag(FgTags.event("managed:live-car-show")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithTag(tag).performClick()
        assertEquals("managed:live-youth-soccer-clinic" to fresnoToday(now).plusDays(3).toString(), opened)
    }

    @Test
    fun detailsSaveThenUnsaveOffersAnUndoThatRestoresTheSavedOccurrence() {
        val saved = SavedEvents.occurrences(load = { null }) {}
        val event = feed.events.single { it.id == "managed:live-car-show" }
        val day = event.occurrenceDateKey(now)!!
        var version by mutableIntStateOf(0)
        // As the root does: a removal offers undo, a save drops a pending one.
        val toggle: () -> Unit = {
            if (!saved.toggle(event, day, feed, now)) SavedUndo.offer(event.id, event.title, saved.undo?.token)
            else SavedUndo.token?.let(SavedUndo::clear)
            version++
        }
        rule.setContent {
            FgTheme {
                DetailsActionRow(event, day, false, now, saved.contains(event, day, feed, now) && version >= 0, toggle)
            }
        }
        val save = rule.onNodeWithTag(FgTags.save(event.id))
        save.performClick()
        assertTrue(saved.contains(event, day, feed, now))
        save.performClick()
        assertFalse(saved.contains(event, day, feed, now))
        // The undo the removal offered (the undo bar's action) puts the same occurrence back.
        val token = SavedUndo.token!!
        SavedUndo.clear(token)
        assertTrue(saved.undoRemoval(token.entryToken!!, saved.clock()))
        assertTrue(saved.contains(event, day, feed, now))
        assertEquals(day, saved.entries.single().day)
    }

    @Test
    fun theStripPicksADayAndTheChipsFilterACategory() {
        val today = fresnoToday(now)
        var picked: java.time.LocalDate? = null
        var category by mutableStateOf<Category?>(null)
        val counts = feed.events.groupingBy { it.category }.eachCount().map { (cat, n) -> CategoryCount(cat, n) }
        rule.setContent {
            FgTheme {
                androidx.compose.foundation.layout.Column {
                    DateStrip((-7L..21L).map(today::plusDays), today, today, false, { picked = it }, {}, {}, MapRiseState())
                    CategoryRow(counts, feed.events.size, category, false, { category = it }, MapRiseState())
                }
            }
        }
        rule.onNodeWithTag(FgTags.day(2)).performClick()
        rule.waitForIdle()
        assertEquals(today.plusDays(2), picked)
        val cars = feed.events.single { it.id == "managed:live-car-show" }.category
        rule.onNodeWithTag(FgTags.category(cars.id)).performClick()
        assertEquals(cars, category)
        // Tapping the selected chip clears the filter.
        rule.onNodeWithTag(FgTags.category(cars.id)).performClick()
        assertEquals(null, category)
    }
}
