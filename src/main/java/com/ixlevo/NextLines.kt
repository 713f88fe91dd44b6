package com.ixlevo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate

/**
 * The inline next-listing line on day-view rows, naming the same profile's next listing.
 */
object NextLines {
    /** How far ahead, in days, to look for a listing's next matching day. */
    private const val HORIZON_DAYS = 366L

    /**
     * The event's source profile, or null when it is missing, empty once spaces and '@' are
     * trimmed, or the app's own profile.
     */
    fun profile(event: Event): String? {
        val venue = event.sourceProfile ?: return null
        // Whitespace and '@' are trimmed only for the emptiness and own-profile checks. The
        // own-profile check ignores case.
        val trimmed = venue.trim { it.isWhitespace() || it == '@' }
        // Returns the untrimmed value, so "@x" and "x" count as different profiles in lines().
        return if (trimmed.isEmpty() || trimmed.lowercase() == "fultongrid") null else venue
    }

    /**
     * Each entry pairs a day key with the event. Entries are ordered so the first match is the
     * earliest.
     */
    class Later(
        val today: LocalDate,
        val entries: List<Pair<String, Event>>,
    )

    /** Listings with a profile, each paired with its next matching day and sorted by day, start time and id. */
    fun later(
        events: List<Event>,
        today: LocalDate,
        now: Instant,
    ): Later = Later(
        today,
        events
            .mapNotNull { e ->
                if (profile(e) == null) return@mapNotNull null
                (e.nextMatchingDay(today, HORIZON_DAYS, now) ?: return@mapNotNull null) to e
            }
            .sortedWith(compareBy({ it.first }, { it.second.startClock(it.first) ?: "99:99" }, { it.second.id })),
    )

    /**
     * Event id to its line naming the first later listing, after [dayKey], of the same profile.
     */
    fun lines(
        listings: List<Event>,
        dayKey: String,
        later: Later,
        today: LocalDate,
        isSpanish: Boolean,
    ): Map<String, String> {
        val result = HashMap<String, String>()
        for (e in listings) {
            val venue = profile(e) ?: continue
            // Day keys are compared as strings. This is chronological only for same-width ISO
            // dates, which LocalDate.parse below expects. The row's own listing is skipped even
            // when it recurs later.
            val next = later.entries.firstOrNull { (key, e2) ->
                key > dayKey && profile(e2) == venue && e2.id != e.id
            } ?: continue
            // If a key does not parse as a date, the raw key text is shown instead.
            val date = runCatching { LocalDate.parse(next.first) }.getOrNull()
            result[e.id] = EventRowsText.nextPrefix(isSpanish) + next.second.title.text(isSpanish) +
                " · " + (date?.let { EventRowsText.nextDay(it, today, isSpanish) } ?: next.first)
        }
        return result
    }

    /**
     * Written on the calling thread and read inside the Default-dispatcher coroutine.
     */
    @Volatile
    private var building: Pair<ManagedFeed, LocalDate>? = null
    private val ready: MutableState<Pair<ManagedFeed, Later>?> = mutableStateOf(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Null while the off-main build runs; a current result is returned synchronously. */
    fun forFeed(feed: ManagedFeed, today: LocalDate, now: Instant): Later? {
        val hit = ready.value
        // The feed is compared by identity, so an equal but new feed instance triggers a rebuild.
        if (hit != null && hit.first === feed && hit.second.today == today) return hit.second
        val current = building
        // A build is launched only once per feed and day. Repeated calls while it runs return null
        // without starting another.
        if (current == null || current.first !== feed || current.second != today) {
            building = feed to today
            scope.launch {
                // The first caller's now is used. Later calls for the same feed and day reuse this
                // result.
                val later = later(feed.events, today, now)
                // A result is dropped if a different feed or day was requested while it was being
                // built.
                if (building?.first === feed && building?.second == today) ready.value = feed to later
            }
        }
        // Callers that read ready above are recomposed when it is set.
        return null
    }
}
