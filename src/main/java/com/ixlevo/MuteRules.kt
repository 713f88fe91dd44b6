package com.ixlevo

import androidx.compose.runtime.mutableIntStateOf
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list. A non-object element makes getJSONObject throw.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/**
 * Duplicate strings collapse into one set entry.
 */
internal fun JSONArray.strings(): Set<String> = (0 until length()).mapTo(mutableSetOf()) { getString(it) }

internal fun JSONObject.bilingual(): Bilingual = Bilingual(
    getString("english"),
    getString("spanish"),
)

private fun Bilingual.json(): JSONObject = JSONObject()
.put("english", english)
.put("spanish", spanish)

private fun MuteMuted.json(): JSONObject = JSONObject()
.put("id", id).put("key", key).put("name", name.json()).put("detail", detail)

/**
 * Personal hide and mute rules for the feed, persisted as JSON through [load] and [store].
 * Hidden records are matched by listing key or record identifiers, never by display text.
 */
class MuteRules(
    private val load: () -> String?,
    private val store: (String) -> Unit,
) {
    var hidden: List<MuteHidden> = emptyList()
        private set
    var organizers: List<MuteMuted> = emptyList()
        private set
    var venues: List<MuteMuted> = emptyList()
        private set
    /** Stored rules that could not be read or use another schema version: writes stay frozen. */
    var locked: Boolean = false
        private set
    var undo: MuteUndo? = null
        private set
    /** The current receipt; a newer one replaces it and resets its deadline. */
    var notice: String? = null
        private set
    var noticeExpiresAt: Long? = null
        private set

    private val _revision = mutableIntStateOf(0)
    val revision: Int get() = _revision.intValue

    /** Receives the text of every notice as it is shown. */
    var announcer: (String) -> Unit = {}

    init {
        read(load())
    }

    private fun read(text: String?) {
        if (text == null) return
        val root = runCatching { JSONObject(text) }.getOrNull()
        // A missing version counts as version 1. Any other version locks writes, so a newer schema
        // is never overwritten.
        if (root == null || root.optInt("version", 1) != 1) {
            locked = true
            return
        }
        // Any missing or mistyped field fails the whole read. All three lists then reset to empty
        // and writes lock, so a partial set of rules is never kept or saved back.
        runCatching {
            hidden = root.optJSONArray("hidden").objects().map { o ->
                MuteHidden(
                    id = o.getString("id"),
                    identities = o.getJSONArray("identities").strings(),
                    recordIDs = o.getJSONArray("recordIDs").strings(),
                    day = o.getString("day"),
                    dateScoped = o.getBoolean("dateScoped"),
                    title = o.getJSONObject("title").bilingual(),
                    venue = o.getJSONObject("venue").bilingual(),
                    createdAt = o.getLong("createdAt"),
                )
            }
            organizers = root.optJSONArray("organizers").objects().map { it.muted() }
            venues = root.optJSONArray("venues").objects().map { it.muted() }
        }.onFailure {
            hidden = emptyList()
            organizers = emptyList()
            venues = emptyList()
            locked = true
        }
    }

    private fun JSONObject.muted(): MuteMuted =
        MuteMuted(getString("id"), getString("key"), getJSONObject("name").bilingual(), getString("detail"))

    private fun write() {
        // The revision still advances while locked, so in-memory changes redraw even though
        // nothing is stored.
        _revision.intValue += 1
        if (locked) return // stored rules could not be read; leave them untouched
        val root = JSONObject()
            .put("version", VERSION)
            .put(
                "hidden",
                JSONArray(
                    hidden.map { h ->
                        JSONObject()
                            .put("id", h.id)
                            .put("identities", JSONArray(h.identities.sorted()))
                            .put("recordIDs", JSONArray(h.recordIDs.sorted()))
                            .put("day", h.day)
                            .put("dateScoped", h.dateScoped)
                            .put("title", h.title.json())
                            .put("venue", h.venue.json())
                            .put("createdAt", h.createdAt)
                    },
                ),
            )
            .put("organizers", JSONArray(organizers.map { it.json() }))
            .put("venues", JSONArray(venues.map { it.json() }))
        store(root.toString())
    }

    val isEmpty: Boolean
        get() = hidden.isEmpty() && organizers.isEmpty() && venues.isEmpty()

    // MARK: - Matching

    /**
     * Every identity this record answers to: its listing key plus its own and
     * replaces/supersedes record identifiers.
     */
    fun identity(e: Event, feed: ManagedFeed): Pair<Set<String>, Set<String>> {
        val records = setOf(e.id) + e.review?.replacesEventIDs.orEmpty() + feed.supersedes[e.id].orEmpty()
        return setOf(listingKey(e)) to records
    }

    /** Same listing key, or one of the same record identifiers. */
    private fun matches(rule: MuteHidden, e: Event, feed: ManagedFeed): Boolean {
        val (keys, ids) = identity(e, feed)
        return rule.identities.any { it in keys } || rule.recordIDs.any { it in ids }
    }

    /**
     * Whether a hide of this record applies to its day only: recurring records, collections with
     * additional dates, and records with several occurrence times.
     */
    fun hideIsDateScoped(e: Event): Boolean =
        e.recurrence != null || !e.review?.additionalDateKeys.isNullOrEmpty() ||
            (e.accuracy?.occurrenceTimes?.size ?: 0) > 1

    /**
     * Whether a hide of this record covers a single date: a date-scoped hide, or a record whose
     * current occurrence ends no later than the day it starts.
     */
    fun hideCoversOneDate(e: Event, now: Instant): Boolean {
        // Without a start or end date key, the hide is treated as covering one date.
        if (hideIsDateScoped(e)) return true
        val start = e.occurrenceDateKey(now) ?: return true
        return (e.occurrenceEndDateKey(now) ?: return true) <= start
    }

    /** Organizer and venue exclusions depend only on the record. */
    fun isExcludedByMute(e: Event): Boolean {
        if (organizers.isNotEmpty()) {
            FollowKeys.organizerKey(e.sourceProfile)?.let { key ->
                if (organizers.any { it.key == key }) return true
            }
        }
        if (venues.isNotEmpty()) {
            FollowKeys.venueMuteTarget(e)?.let { key ->
                if (venues.any { it.key == key }) return true
            }
        }
        return false
    }

    /** Excluded for [day], or, with no day, for its next occurrence (366 days of horizon). */
    fun isExcluded(e: Event, day: String?, feed: ManagedFeed, now: Instant): Boolean {
        if (isExcludedByMute(e)) return true
        if (hidden.isEmpty()) return false
        // With no day, the target is the next matching day. If that is null, date-scoped rules
        // cannot match and only rules that are not date-scoped apply.
        val targetDay = day ?: e.nextMatchingDay(fresnoToday(now), 366L, now)
        return hidden.any { rule -> (!rule.dateScoped || targetDay == rule.day) && matches(rule, e, feed) }
    }

    /** The first date at or after today that survives every exclusion. */
    fun nextVisibleDay(e: Event, feed: ManagedFeed, now: Instant): String? {
        val today = fresnoToday(now)
        // There is no visible day when the record has no occurrence within the horizon, or when it
        // is muted.
        var candidate = e.nextMatchingDay(today, 366L, now) ?: return null
        if (isExcludedByMute(e)) return null
        if (hidden.isEmpty()) return candidate
        val horizon = today.plusDays(366L)
        // Each excluded candidate moves the search one day later, and the remaining span shrinks.
        // If today+10 is hidden, the next search runs from today+11 over 355 days, so it never
        // passes today+366.
        while (isExcluded(e, candidate, feed, now)) {
            val from = LocalDate.parse(candidate).plusDays(1)
            if (from.isAfter(horizon)) return null
            candidate = e.nextMatchingDay(from, ChronoUnit.DAYS.between(from, horizon), now) ?: return null
        }
        return candidate
    }

    /** Feed events that still have a visible date within the horizon. */
    fun visibleUpcoming(feed: ManagedFeed, now: Instant): List<Event> = if (isEmpty) {
        // With no rules at all, only the occurrence check is needed.
        feed.events.filter { it.nextMatchingDay(fresnoToday(now), 366L, now) != null }
    } else {
        feed.events.filter { nextVisibleDay(it, feed, now) != null }
    }

    /** Status of one saved moment: Muted outranks Hidden. */
    fun savedStatus(e: Event, day: String?, feed: ManagedFeed, now: Instant): MuteStatus = when {
        // The mute check comes first, so a record both muted and hidden reports MUTED.
        isExcludedByMute(e) -> MuteStatus.MUTED
        isExcluded(e, day, feed, now) -> MuteStatus.HIDDEN
        else -> MuteStatus.AVAILABLE
    }

    // MARK: - Create

    /** Apply a request against a specific saved moment. Returns true when the rule was created. */
    fun create(
        action: MuteAction,
        event: Event,
        day: String?,
        feed: ManagedFeed,
        access: FollowAccessSnapshot,
        spanish: Boolean,
        nowMs: Long,
        now: Instant,
    ): Boolean {
        // While locked, creation fails silently with no notice.
        if (locked) return false
        if (!access.canCreate(action)) {
            show(MuteText.membershipRequired(spanish), null, nowMs)
            return false
        }
        // Rules are built from the feed's copy of the record. An event absent from the feed
        // creates nothing.
        val canonical = feed.events.firstOrNull { it.id == event.id } ?: return false
        val created: Pair<String, Any> = when (action) {
            MuteAction.HIDE -> {
                // A hide needs a day on which the record actually occurs.
                if (day == null || !canonical.matchesDay(day, now)) return false
                val scoped = hideIsDateScoped(canonical)
                // Idempotent: a record already hidden for this day creates no second rule.
                if (hidden.any { matches(it, canonical, feed) && (!it.dateScoped || it.day == day) }) return false
                val (keys, ids) = identity(canonical, feed)
                val rule = MuteHidden(
                    id = UUID.randomUUID().toString(),
                    identities = keys,
                    recordIDs = ids,
                    day = day,
                    dateScoped = scoped,
                    title = canonical.title,
                    venue = canonical.venue,
                    createdAt = nowMs,
                )
                // The rule keeps the identity and text from hide time, so it still matches and
                // displays after the record changes.
                hidden = hidden + rule
                val receipt = if (hideCoversOneDate(canonical, now)) {
                    MuteText.hiddenOneDate(spanish)
                } else {
                    MuteText.hidden(spanish)
                }
                receipt to rule
            }
            MuteAction.ORGANIZER -> {
                val key = FollowKeys.organizerKey(canonical.sourceProfile) ?: return false
                if (organizers.any { it.key == key }) return false
                // Organizer mutes have no display name here, so "@key" serves in both languages
                // and as detail.
                val rule = MuteMuted(UUID.randomUUID().toString(), key, Bilingual("@$key", "@$key"), "@$key")
                organizers = organizers + rule
                MuteText.organizerMuted(spanish) to rule
            }
            MuteAction.VENUE -> {
                val key = FollowKeys.venueMuteTarget(canonical) ?: return false
                if (venues.any { it.key == key }) return false
                val rule = MuteMuted(UUID.randomUUID().toString(), key, canonical.venue, canonical.address.english)
                venues = venues + rule
                MuteText.venueMuted(spanish) to rule
            }
        }
        write()
        // Undo of a creation removes the rule (reinstates is false). The organizer flag tells undo
        // which list to edit.
        show(created.first, MuteUndo(UUID.randomUUID().toString(), created.second, action == MuteAction.ORGANIZER,
            false, nowMs + UNDO_MS), nowMs)
        return true
    }

    // MARK: - Undo and restore

    fun showAgain(id: String, feed: ManagedFeed, spanish: Boolean, nowMs: Long, now: Instant) {
        val rule = hidden.firstOrNull { it.id == id } ?: return
        // The matching record is looked up before removal, so the receipt can say whether other
        // rules still hide it.
        val record = feed.events.firstOrNull { matches(rule, it, feed) }
        hidden = hidden.filterNot { it.id == id }
        write()
        val cancelled = MuteUndo(UUID.randomUUID().toString(), rule, false, true, nowMs + UNDO_MS)
        show(
            if (record != null && isExcluded(record, rule.day, feed, now)) MuteText.hideRemovedOthers(spanish)
            else MuteText.hideRemoved(spanish),
            cancelled,
            nowMs,
        )
    }

    fun unmute(id: String, organizer: Boolean, spanish: Boolean, nowMs: Long) {
        val rule = (if (organizer) organizers else venues).firstOrNull { it.id == id } ?: return
        if (organizer) organizers = organizers.filterNot { it.id == id } else venues = venues.filterNot { it.id == id }
        write()
        val cancelled = MuteUndo(UUID.randomUUID().toString(), rule, organizer, true, nowMs + UNDO_MS)
        // The "others" wording appears whenever any rule of any kind remains.
        show(if (!isEmpty) MuteText.muteRemovedOthers(spanish) else MuteText.muteRemoved(spanish), cancelled, nowMs)
    }

    fun undo(token: String, spanish: Boolean, nowMs: Long): Boolean {
        val pending = undo ?: return false
        // Only the newest undo is accepted, because each notice replaces it. The deadline is
        // exclusive: at exactly expiresAt undo fails.
        if (pending.id != token || nowMs >= pending.expiresAt) return false
        // Cleared before applying, so the same token cannot be replayed.
        undo = null
        val rule = pending.rule
        when (rule) {
            is MuteHidden -> hidden = if (pending.reinstates) {
                // Reinstating skips a hide whose id is already present.
                if (hidden.any { it.id == rule.id }) hidden else hidden + rule
            } else {
                hidden.filterNot { it.id == rule.id }
            }
            is MuteMuted -> if (pending.organizer) {
                organizers = if (pending.reinstates) {
                    // Reinstated mutes are skipped by key, since a mute for the same key may have
                    // been created in the meantime.
                    if (organizers.any { it.key == rule.key }) organizers else organizers + rule
                } else {
                    organizers.filterNot { it.id == rule.id }
                }
            } else {
                venues = if (pending.reinstates) {
                    if (venues.any { it.key == rule.key }) venues else venues + rule
                } else {
                    venues.filterNot { it.id == rule.id }
                }
            }
        }
        write()
        show(MuteText.undone(spanish), null, nowMs)
        return true
    }

    // MARK: - Notice lifecycle

    private fun show(words: String, undo: MuteUndo?, nowMs: Long) {
        this.undo = undo
        notice = words
        // A notice carrying an undo lasts UNDO_MS (30 s); a plain receipt lasts RECEIPT_MS (6 s).
        noticeExpiresAt = undo?.expiresAt ?: (nowMs + RECEIPT_MS)
        _revision.intValue += 1
        announcer(words)
    }

    /** Dismisses the notice once its deadline has passed. */
    fun expire(nowMs: Long): Boolean {
        val deadline = noticeExpiresAt ?: return false
        // A notice expires at its deadline, not after it.
        if (nowMs < deadline) return false
        dismissNotice()
        return true
    }

    fun dismissNotice() {
        notice = null
        undo = null
        noticeExpiresAt = null
        _revision.intValue += 1
    }

    /** Hidden rules with the record each one matches now and the day it shows. */
    fun hiddenEntries(feed: ManagedFeed, now: Instant): List<MuteHiddenEntry> {
        // ISO date strings, so the comparison with shown orders the same way as the dates.
        val today = fresnoToday(now).toString()
        return hidden.map { rule ->
            val current = feed.events.firstOrNull { matches(rule, it, feed) }
            // A row that is not date-scoped and still has a record shows its current occurrence
            // instead of the day captured at hide time.
            val shown = when {
                rule.dateScoped -> rule.day
                current == null -> rule.day
                else -> current.occurrenceDateKey(now) ?: rule.day
            }
            // A row is active when its record still occurs on the shown day, and that day is today
            // or later or the record also occurs today.
            MuteHiddenEntry(
                rule,
                current,
                shown,
                current != null && current.matchesDay(shown, now) &&
                    (shown >= today || current.matchesDay(today, now)),
            )
        }.sortedWith(compareBy({ it.day }, { it.rule.id }))
    }

    companion object {
        const val STORAGE_KEY = "grid-feed-exclusions-v1"
        const val VERSION = 1
        const val UNDO_MS = 30_000L
        const val RECEIPT_MS = 6_000L

        /**
         * A stable key for one listing: its listing ID, its collection candidate, or else the
         * normalized title and venue with dates, times, timezone and category. Records without a
         * calendar date key fall back to their record identifier.
         */
        fun listingKey(e: Event): String {
            // Precedence: listing ID, then collection candidate, then the composite key. Any
            // absent part of the composite becomes "?" and parts join with "|".
            e.accuracy?.listingID?.let { return it }
            e.review?.let { return "collection:${it.candidateID}" }
            val occurrences = e.calendarDateKey ?: return "record:${e.id}"
            return listOf(
                normalizeWords(e.title.english),
                normalizeWords(e.venue.english),
                occurrences,
                e.startTime ?: e.startDate?.toString() ?: "?",
                e.endTime ?: "?",
                e.endLocalDate ?: "?",
                e.sourceTimezone ?: "?",
                e.category.id,
            ).joinToString("|")
        }

        /**
         * Lowercased with Locale.ROOT, so the key does not depend on device locale. Runs of
         * anything but letters and digits become single spaces with no leading or trailing space:
         * "Jazz  Night!" gives "jazz night" once marks are stripped.
         */
        private fun normalizeWords(s: String): String =
            FollowHashtags.stripMarks(s).lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
