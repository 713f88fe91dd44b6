/*
 * Backs a FollowStore with an in-memory map and a feed decoded from the bundled managed-feed.json.
 * It checks that FollowExtrasState gates new follows but not unfollows, and that muting a venue
 * removes its events from the followed list.
 */
package com.ixlevo

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FollowStoreTest {
    private val feed = RuntimeEnvironment.getApplication().assets.open("managed-feed.json")
        .use { ManagedFeedDecoder.decodeStrict(it.readBytes()) }
    private val now = Instant.parse("2026-12-16T20:00:00Z")
    private val stored = mutableMapOf<String, String>()

    private fun store(vararg organizers: String): FollowStore {
        // Writes a JSON array of quoted names. For example, store("a", "b") stores ["a","b"].
        stored[FollowStore.ORGANIZERS] = organizers.joinToString(",", "[", "]") { "\"$it\"" }
        // Reads and writes go straight to the map.
        return FollowStore(stored::get) { key, value -> stored[key] = value }
    }

    @Test
    fun withoutExtrasANewFollowIsRefusedButUnfollowingStillWorks() {
        val follows = store("belmont-social")

        // A new follow without Extras returns false.
        assertFalse(follows.toggleOrganizer("downtown-studios", FollowExtrasState.INACTIVE))
        // Unfollowing while LAPSED still succeeds and removes the organizer.
        assertTrue(follows.toggleOrganizer("belmont-social", FollowExtrasState.LAPSED))

        assertTrue(follows.organizers.isEmpty())
        // The empty follow list is saved as "[]".
        assertEquals("[]", stored[FollowStore.ORGANIZERS])
    }

    @Test
    fun followedEventsNeedExtrasForOrganizersAndLeaveOutMutedVenues() {
        val follows = store("belmont-social")
        // These mute rules read nothing back and discard writes.
        val rules = MuteRules({ null }, {})
        val followed = { state: FollowExtrasState -> follows.followedUpcoming(feed, rules, state, false, now) }

        // Only events[3] is followed, listed under 19 Dec with the organizer's handle.
        assertEquals(listOf(FollowedItem(feed.events[3], "2026-12-19", "@belmont-social")), followed(FollowExtrasState.ACTIVE))
        assertTrue(followed(FollowExtrasState.INACTIVE).isEmpty())

        val paid = FollowAccessSnapshot(true, true, true, true, true, false)
        // Muting the venue of events[3] succeeds and removes it from the followed list.
        assertTrue(rules.create(MuteAction.VENUE, feed.events[3], null, feed, paid, false, 0L, now))
        assertTrue(followed(FollowExtrasState.ACTIVE).isEmpty())
    }
}
