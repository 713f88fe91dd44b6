/*
 * Keeps followed hashtags, organizers and venues in memory, loading each from the injected load
 * callback at construction and writing the whole collection back through store after each change.
 * Every mutation swaps in a new immutable set or map, saves it as sorted JSON and bumps a Compose
 * int state, so readers of revision recompute. Organizer and venue follows can be added only when
 * FollowExtrasState allows extras, while removal needs no permission. followedUpcoming matches all
 * three collections against a feed through a per-feed tag cache.
 */
package com.ixlevo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Followed hashtags, organizers and venues, persisted as JSON through
 * [load] and [store].
 */
class FollowStore(
    private val load: (String) -> String?,
    private val store: (String, String) -> Unit
) {
    /**
     * Stored tags are normalized again and invisible ones dropped on load, but the stored JSON is
     * not rewritten until the next toggle.
     */
    var hashtags: Set<String> = strings(load(HASHTAGS))
        .mapNotNull { FollowHashtags.normalize(it) }
        .filter { FollowHashtags.isVisible(it) }
        .toSet()
        private set
    var organizers: Set<String> = strings(load(ORGANIZERS)).toSet()
        private set

    /** place key -> [English name, Spanish name] */
    var venues: Map<String, List<String>> =
        runCatching {
            // A missing key reads as an empty object, and malformed JSON or a non-array value
            // under any key makes runCatching yield an empty map for all venues.
            val obj = JSONObject(load(VENUES) ?: "{}")
            obj.keys().asSequence().associateWith { k ->
                obj.getJSONArray(k).let { a -> (0 until a.length()).map(a::getString) }
            }
        }.getOrDefault(emptyMap())
        private set

    /** Bumps after any follow mutation so derived views recompute. */
    private val _revision: MutableIntState = mutableIntStateOf(0)
    val revision: Int get() = _revision.intValue

    /**
     * Unparsable text gives an empty list, and non-string array elements are skipped.
     */
    private fun strings(raw: String?): List<String> = runCatching {
        JSONArray(raw ?: "[]").let { a ->
            (0 until a.length()).mapNotNull { a.opt(it) as? String }
        }
    }.getOrDefault(emptyList())

    fun toggleHashtag(id: String) {
        // Ids that normalize to null or are not visible return without storing or bumping
        // revision.
        val key = FollowHashtags.normalize(id) ?: return
        if (!FollowHashtags.isVisible(key)) return
        hashtags = if (key in hashtags) hashtags - key else hashtags + key
        // stored as a sorted array → deterministic, human-readable
        store(HASHTAGS, JSONArray(hashtags.sorted()).toString())
        _revision.intValue++
    }

    /**
     * Returns false only when a follow is refused for lack of extras; both add and remove return
     * true.
     */
    fun toggleOrganizer(profile: String, state: FollowExtrasState): Boolean {
        // Unfollowing is always allowed; following needs follow extras.
        if (profile in organizers) {
            organizers = organizers - profile
            saveOrganizers()
            return true
        }
        if (!state.allowsFollowExtras) return false
        organizers = organizers + profile
        saveOrganizers()
        return true
    }

    private fun saveOrganizers() {
        store(ORGANIZERS, JSONArray(organizers.sorted()).toString())
        _revision.intValue++
    }

    fun isFollowingVenue(e: Event): Boolean =
        FollowKeys.placeKey(e)?.let { it in venues } == true

    fun toggleVenue(e: Event, state: FollowExtrasState): Boolean {
        // False when the event yields no place key, meaning no alias, street match or coordinates.
        val key = FollowKeys.placeKey(e) ?: return false
        if (key in venues) {
            venues = venues - key
            saveVenues()
            return true
        }
        if (!state.allowsFollowExtras) return false
        // Names are captured from this event at follow time; venueNames reads the first as English
        // and the last as Spanish, falling back to the key.
        venues = venues + (key to listOf(
            e.venue.english, e.venue.spanish))
        saveVenues()
        return true
    }

    /** Removes a venue follow by its place key. */
    fun unfollowVenue(key: String) {
        // An unknown key returns without storing or bumping revision.
        if (key !in venues) return
        venues = venues - key
        saveVenues()
    }

    private fun saveVenues() {
        val obj = JSONObject()
        // Sorting the keys keeps the stored JSON in a deterministic order.
        for ((key, names) in venues.toSortedMap()) {
            obj.put(key, JSONArray(names))
        }
        store(VENUES, obj.toString())
        _revision.intValue++
    }

    /** Followed venues as (key, display name) pairs, sorted by name. */
    fun venueNames(spanish: Boolean): List<Pair<String, String>> =
        venues.map { (key, names) -> key to ((if (spanish) names.lastOrNull() else names.firstOrNull()) ?: key) }
            .sortedWith(compareBy({ it.second.lowercase() }, { it.first }))

    /** Followed organizers whose handles are valid organizer keys, sorted. */
    fun listedOrganizers(): List<String> =
        organizers.filter { FollowKeys.organizerKey(it) != null }.sorted()

    /**
     * Organizers count only if they pass organizerKey, while any venue entry counts.
     */
    val hasExtraEntries: Boolean
        get() = listedOrganizers().isNotEmpty() || venues.isNotEmpty()

    /** Tags per event id, cached for the last feed instance seen. */
    private var tagIndex: Map<String, Set<String>> = emptyMap()
    private var tagFeed: ManagedFeed? = null

    private fun tagsOf(feed: ManagedFeed, e: Event): Set<String> {
        // The index is rebuilt only when a different feed instance is passed, compared by
        // identity.
        if (tagFeed !== feed) {
            tagIndex = feed.events.associate { it.id to FollowHashtags.tags(it) }
            tagFeed = feed
        }
        // Events absent from the index have their tags computed directly.
        return tagIndex[e.id] ?: FollowHashtags.tags(e)
    }

    /**
     * Upcoming followed events, soonest first, each labeled by what matched it
     * (hashtag first, then organizer, then venue).
     */
    fun followedUpcoming(
        feed: ManagedFeed,
        rules: MuteRules,
        state: FollowExtrasState,
        spanish: Boolean,
        now: Instant,
        limit: Int = 40
    ): List<FollowedItem> {
        val extras = state.allowsFollowExtras
        // Without extras, followed organizers and venues are ignored here but stay stored.
        val entitledOrganizers = if (extras) organizers else emptySet()
        val venueOn = extras && venues.isNotEmpty()
        if (hashtags.isEmpty() && entitledOrganizers.isEmpty() && !venueOn) return emptyList()
        val out = mutableListOf<FollowedItem>()
        for (e in feed.events) {
            val tagHit = if (hashtags.isEmpty()) null
                else tagsOf(feed, e).intersect(hashtags).minOrNull()
            val name: String
            val orgKey = FollowKeys.publicOrganizerProfile(e)
            when {
                tagHit != null -> name = "#$tagHit"
                // The raw profile string from publicOrganizerProfile must equal a stored entry
                // exactly.
                orgKey != null && orgKey in entitledOrganizers -> name = "@$orgKey"
                venueOn && isFollowingVenue(e) -> name = FollowText.venueYouFollow(spanish)
                else -> continue
            }
            // Events with no visible day are dropped.
            val d = rules.nextVisibleDay(e, feed, now) // honors the user's mutes
            if (d != null) out.add(FollowedItem(e, d, name))
        }
        // Events with no start time use "99", sorting after earlier string times on the same day.
        out.sortWith(compareBy({ it.day }, { it.event.startTime ?: "99" }, { it.event.id }))
        return out.take(limit)
    }

    companion object {
        const val HASHTAGS = "grid-favorite-hashtags-v1"
        const val ORGANIZERS = "grid-followed-organizers-v1"
        const val VENUES = "grid-followed-venues-v1"
    }
}
