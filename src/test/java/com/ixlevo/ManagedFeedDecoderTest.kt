/*
 * Checks how ManagedFeedDecoder treats feed payloads built here as JSON bytes. decodeStrict
 * rejects the whole feed for any bad record, while decodeNetwork may drop a small share of bad
 * records, reports their ids and rewrites the accepted JSON without them. The helpers fill every
 * event field, so only the field under test differs, and feed wraps the events with a kind, a
 * version and an empty supersedes list.
 */
package com.ixlevo

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ManagedFeedDecoderTest {
    private fun bilingual(text: String) = JSONObject().put("english", text).put("spanish", text)

    private fun event(id: String) = JSONObject()
        .put("id", id).put("title", bilingual("Show")).put("description", bilingual("A show"))
        .put("venue", bilingual("Hall")).put("address", bilingual("1 Main St"))
        .put("category", "arts").put("startLocalDate", "2026-12-18").put("startTime", "19:00")
        .put("sourceProfile", "hall").put("sourceTimezone", "America/Los_Angeles")

    /**
     * kind and version default to values the decoders accept, so each test overrides only what it
     * probes.
     */
    private fun feed(events: List<JSONObject>, kind: String = "organizer-managed-feed", version: Any = 1) =
        JSONObject().put("kind", kind).put("version", version).put("events", JSONArray(events))
            .put("supersedes", JSONArray()).toString().toByteArray()

    @Test
    fun aForeignKindIsInvalidAndANewerVersionNeedsAnUpdate() {
        assertThrows(FeedException.Invalid::class.java) {
            // With both a foreign kind and version 2, Invalid is thrown rather than NeedsUpdate.
            ManagedFeedDecoder.decodeStrict(feed(listOf(event("managed:a")), kind = "calendar", version = 2))
        }
        assertThrows(FeedException.NeedsUpdate::class.java) {
            ManagedFeedDecoder.decodeNetwork(feed(listOf(event("managed:a")), version = 2))
        }
    }

    @Test
    fun anIdWithoutTheManagedPrefixRejectsTheStrictFeed() {
        assertThrows(FeedException.Invalid::class.java) {
            ManagedFeedDecoder.decodeStrict(feed(listOf(event("managed:a"), event("event:b"))))
        }
    }

    @Test
    fun theNetworkPathDropsAtMostFivePercentOfTheRecords() {
        val good = (1..19).map { event("managed:$it") }
        // Nineteen good records plus one bad is 1 of 20, exactly 5 percent, which is still
        // accepted.
        val kept = ManagedFeedDecoder.decodeNetwork(feed(good + event("event:bad")))
        assertEquals(19, kept.events.size)
        assertEquals(setOf("event:bad"), kept.droppedIDs)
        // The accepted JSON holds only the 19 kept events, not the dropped one.
        assertEquals(19, JSONObject(kept.acceptedJson).getJSONArray("events").length())

        assertThrows(FeedException.Invalid::class.java) {
            // Eighteen good records plus two bad ones (a wrong prefix and hour 25) is 2 of 20, or
            // 10 percent, so the whole feed fails.
            ManagedFeedDecoder.decodeNetwork(feed(good.drop(1) + event("event:bad") + event("managed:x").put("startTime", "25:00")))
        }
        // A payload over the byte limit is refused even when dropping its bad record would shrink it.
        val oversized = event("event:bad").put("description", bilingual("x".repeat(ManagedFeedDecoder.MAX_BYTES / 2)))
        // MAX_BYTES / 2 characters in each of the two languages puts about MAX_BYTES of text into
        // the single bad record.
        assertThrows(FeedException.Invalid::class.java) { ManagedFeedDecoder.decodeNetwork(feed(good + oversized)) }
    }
}
