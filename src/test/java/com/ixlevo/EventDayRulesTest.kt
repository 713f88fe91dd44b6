/*
 * Tests an Event's day rules: multi-day runs, end clocks that roll past midnight, and
 * weekday-ordinal recurrences. A single decoded event (18 Dec 2026, 19:00–23:00) is the base, and
 * each test varies it with copy(). The at() helper turns a day and a clock into an instant.
 */
package com.ixlevo

import java.time.LocalDate
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EventDayRulesTest {
    private fun bilingual(text: String) = JSONObject().put("english", text).put("spanish", text)

    // One decoded event; the tests vary its dates with copy().
    private val base: Event = ManagedFeedDecoder.decodeStrict(
        JSONObject().put("kind", "organizer-managed-feed").put("version", 1).put("supersedes", JSONArray())
            .put("events", JSONArray().put(JSONObject()
                .put("id", "managed:a").put("title", bilingual("Show")).put("description", bilingual("A show"))
                .put("venue", bilingual("Hall")).put("address", bilingual("1 Main St")).put("category", "arts")
                .put("startLocalDate", "2026-12-18").put("startTime", "19:00").put("endTime", "23:00")
                .put("sourceProfile", "hall").put("sourceTimezone", "America/Los_Angeles")))
            .toString().toByteArray(),
    ).events.single()

    /**
     * Uses a fixed -08:00 offset, which matches Los Angeles in winter. For example,
     * at("2026-12-18", "12:00") is 20:00Z.
     */
    private fun at(day: String, time: String) = ZonedDateTime.parse("${day}T$time:00-08:00[America/Los_Angeles]").toInstant()

    @Test
    fun aRunMatchesEachOfItsDaysAndLeavesTodayOnceItHasEnded() {
        // The run now lasts from 18 to 20 Dec.
        val run = base.copy(endLocalDate = "2026-12-20")
        val early = at("2026-12-18", "12:00")
        assertTrue(run.matchesDay("2026-12-19", early))
        assertFalse(run.matchesDay("2026-12-21", early))
        // On its last day the run still matches at 20:00 but not at 23:30, after its 23:00 end, so
        // that day drops it once it has ended.
        assertTrue(run.matchesDay("2026-12-20", at("2026-12-20", "20:00")))
        assertFalse(run.matchesDay("2026-12-20", at("2026-12-20", "23:30")))
        // For a later day inside the run, continuesFrom gives the run's start day.
        assertEquals("2026-12-18", run.continuesFrom("2026-12-20", early))
        // Scanning 366 days from 1 Dec, the first match is the start day.
        assertEquals("2026-12-18", run.nextMatchingDay(LocalDate.of(2026, 12, 1), 366, early))
    }

    @Test
    fun anEndClockBeforeTheStartEndsTheNextMorningWithoutClaimingThatDay() {
        // An end clock of 02:00 is earlier than the 22:00 start.
        val late = base.copy(startTime = "22:00", endTime = "02:00")
        val now = at("2026-12-18", "12:00")
        // The end rolls to 02:00 on the next day.
        assertEquals(at("2026-12-19", "02:00"), late.timelineEnd(now))
        assertTrue(late.matchesDay("2026-12-19", now))
        // An end at exactly 00:00 does not claim the next day, while 02:00 does.
        assertFalse(base.copy(startTime = "22:00", endTime = "00:00").matchesDay("2026-12-19", now))
        // An overnight run whose end instant falls on the next day keeps its single-day label.
        val overnight = late.copy(endLocalDate = "2026-12-19", endDate = at("2026-12-19", "02:00"))
        val undated = overnight.copy(endDate = null)
        // The day label, the details date and the saved date must read the same with or without
        // the next-day endDate.
        assertEquals(undated.dateText(false, now), overnight.dateText(false, now))
        assertEquals(DetailsText.date(undated, false, now), DetailsText.date(overnight, false, now))
        assertEquals(SavedDates.savedDate(undated, false, now), SavedDates.savedDate(overnight, false, now))
    }

    @Test
    fun aRecurrenceMatchesItsWeekdayOrdinalsWithinItsValidRange() {
        // The first and third Wednesday (Sunday = 1) through January 2027.
        val rule = Recurrence(listOf(4), listOf(1, 3), null, "2027-01-31", Bilingual("Wednesdays", "Miércoles"))
        // In December 2026, 2 Dec is the first Wednesday, 9 Dec the second and 16 Dec the third.
        assertTrue(rule.matches("2026-12-02"))
        assertFalse(rule.matches("2026-12-09"))
        assertTrue(rule.matches("2026-12-16"))
        // 3 Feb 2027 is a first Wednesday, but it falls after the rule's last valid day, 31 Jan.
        assertFalse(rule.matches("2027-02-03"))
        // From 3 Dec, the next match is the third Wednesday, 16 Dec.
        assertEquals("2026-12-16", rule.nextDateKey(at("2026-12-03", "09:00")))
        val weekly = base.copy(recurrence = rule)
        // A recurring event does not report a run start for its day.
        assertNull(weekly.continuesFrom("2026-12-16", at("2026-12-16", "09:00")))
        // After 17 Dec there is no third Wednesday left in December, so the next match is
        // Wednesday 6 Jan, the first of January.
        assertEquals("2027-01-06", weekly.nextMatchingDay(LocalDate.of(2026, 12, 17), 366, at("2026-12-17", "09:00")))
    }
}
