/*
 * Decodes a small feed from JSON with decodeStrict and indexes it with buildIndex for a fixed
 * today and instant. It then checks three things: the index's window of days, the order of events
 * within a day, and the upcoming list. The helpers build event objects that differ only in id,
 * dates and times.
 */
package com.ixlevo

import java.time.LocalDate
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DayIndexTest {
    /**
     * Puts the same text under both language keys.
     */
    private fun bilingual(text: String) = JSONObject().put("english", text).put("spanish", text)

    /**
     * A null time leaves startTime out, making the event untimed. A null end leaves endLocalDate
     * out, making it a single-day event.
     */
    private fun event(id: String, day: String, time: String?, end: String? = null) = JSONObject()
        .put("id", id).put("title", bilingual(id)).put("description", bilingual(id)).put("venue", bilingual("Hall"))
        .put("address", bilingual("1 Main St")).put("category", "arts").put("startLocalDate", day)
        .put("sourceProfile", "hall").put("sourceTimezone", "America/Los_Angeles")
        .apply { time?.let { put("startTime", it) }; end?.let { put("endLocalDate", it) } }

    @Test
    fun theWindowCoversTheFeedAndEachDayListsContinuingThenTimedThenUntimedEvents() {
        val feed = ManagedFeedDecoder.decodeStrict(
            JSONObject().put("kind", "organizer-managed-feed").put("version", 1).put("supersedes", JSONArray())
                .put("events", JSONArray(listOf(
                    event("managed:a", "2026-12-18", "19:00"), event("managed:b", "2026-12-18", "09:00"),
                    event("managed:c", "2026-12-18", null), event("managed:r", "2026-12-17", "18:00", end = "2026-12-19"),
                    event("managed:f", "2027-01-25", "20:00"),
                ))).toString().toByteArray(),
        )
        // With today on 16 Dec, the window starts seven days earlier, on 9 Dec.
        val today = LocalDate.of(2026, 12, 16)
        // The instant is noon in Los Angeles (-08:00 in December) on today.
        val index = buildIndex(feed, today, ZonedDateTime.parse("2026-12-16T12:00:00-08:00[America/Los_Angeles]").toInstant())
        // A week back from today, forward to the farthest feed date.
        assertEquals(today.minusDays(7), index.days.first())
        // The window ends on event f's date, the farthest date in the feed.
        assertEquals(LocalDate.of(2027, 1, 25), index.days.last())
        // On 18 Dec, r comes first because it continues from the 17th. Timed events follow by
        // clock, b at 09:00 before a at 19:00, and the untimed c comes last.
        assertEquals(listOf("managed:r", "managed:b", "managed:a", "managed:c"), index.byDay.getValue("2026-12-18").map { it.id })
        // A window day with no events maps to an empty list; getValue would throw if the key were
        // missing.
        assertEquals(emptyList<Event>(), index.byDay.getValue("2026-12-20"))
        // Each event appears once, under its first day from today on. The run r is listed under 17
        // Dec and is not repeated for the 18th and 19th.
        assertEquals(
            listOf("2026-12-17" to "managed:r", "2026-12-18" to "managed:b", "2026-12-18" to "managed:a", "2026-12-18" to "managed:c", "2027-01-25" to "managed:f"),
            index.upcoming.map { (day, e) -> day to e.id },
        )
    }
}
