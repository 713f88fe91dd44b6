/*
 * Exercises MuteRules against the bundled managed feed. Storage is passed as a reader lambda and a
 * writer lambda, so a test can capture every write or feed in stored JSON. The millisecond clock
 * is passed in explicitly, so the undo deadline can be hit exactly.
 */
package com.ixlevo

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MuteRulesTest {
    private val feed = RuntimeEnvironment.getApplication().assets.open("managed-feed.json")
        .use { ManagedFeedDecoder.decodeStrict(it.readBytes()) }
    private val now = Instant.parse("2026-12-16T20:00:00Z")
    private val toyDrive = feed.events.first { it.id == "managed:bundled-toy-drive" }
    private val paid = FollowAccessSnapshot(true, true, true, true, true, false)
    /**
     * unpaid differs from paid only in the third to fifth flags, and the venue test shows that
     * this lacks what a venue mute needs.
     */
    private val unpaid = FollowAccessSnapshot(true, true, false, false, false, false)

    @Test
    fun aVenueMuteWithoutExtrasCreatesNothingAndSaysWhy() {
        val stored = mutableListOf<String>()
        val rules = MuteRules({ null }, { stored += it })

        // The create call returns false, adds no venue, calls the writer zero times and leaves the
        // membership notice as the reason.
        assertFalse(rules.create(MuteAction.VENUE, toyDrive, null, feed, unpaid, false, 0L, now))

        assertTrue(rules.venues.isEmpty())
        assertTrue(stored.isEmpty())
        assertEquals(MuteText.membershipRequired(false), rules.notice)
    }

    @Test
    fun aHideIsUndoneOnlyBeforeItsDeadline() {
        val rules = MuteRules({ null }, {})
        assertTrue(rules.create(MuteAction.HIDE, toyDrive, "2026-12-17", feed, paid, false, 1_000L, now))
        assertTrue(rules.isExcluded(toyDrive, "2026-12-17", feed, now))
        val token = rules.undo!!.id

        // The undo window excludes its end: at exactly 1,000 + UNDO_MS the undo is refused, and
        // one millisecond earlier it succeeds. The refused call does not use up the token.
        assertFalse(rules.undo(token, false, 1_000L + MuteRules.UNDO_MS))
        assertTrue(rules.undo(token, false, 1_000L + MuteRules.UNDO_MS - 1))

        assertFalse(rules.isExcluded(toyDrive, "2026-12-17", feed, now))
        assertNull(rules.undo)
    }

    @Test
    fun rulesStoredByANewerVersionLockWritesAndStayUntouched() {
        val stored = mutableListOf<String>()
        // The reader returns rules saved with version 2, so MuteRules locks and refuses even a
        // create that would pass for a paid member, and it never calls the writer.
        val rules = MuteRules({ """{"version":2,"hidden":[]}""" }, { stored += it })

        assertTrue(rules.locked)
        assertFalse(rules.create(MuteAction.HIDE, toyDrive, "2026-12-17", feed, paid, false, 0L, now))
        assertTrue(stored.isEmpty())
    }
}
