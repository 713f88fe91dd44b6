/*
 * Keeps the user's saved events as a list of entries. The list is read once at construction from
 * one or two stored JSON strings, and it is written back through a commit callback after each
 * change. Reading merges the versioned entry list with the plain legacy id array. A versioned text
 * that fails to parse sets locked, which makes the entry-changing methods return early and stops
 * write from committing, so the stored text is left as it was. Each mutation replaces the entries
 * list; write then bumps the Compose-observed revision and commits a snapshot in both formats. An
 * event matches an entry by event id, a shared record id or a shared identity, and date-scoped
 * entries must also agree on the day.
 */
package com.ixlevo

import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private constructor takes three things: keyed decides whether the versioned key is read and
 * written, loadKey reads a stored string by key, and commit receives every SavedWrite that write
 * produces.
 */
class SavedEvents private constructor(
    private val keyed: Boolean,
    private val loadKey: (String) -> String?,
    private val commit: (SavedWrite) -> Unit,
) {
    /** Constructor for the legacy id-only store. */
    constructor(load: () -> String?, store: (String) -> Unit) : this(
        keyed = false,
        loadKey = { load() },
        commit = { write -> write.legacy?.let(store) },
    )

    /**
     * True when the legacy key held text that is not a JSON array. In that case snapshot leaves
     * the legacy part null rather than writing a replacement array.
     */
    private var legacyUnreadable = false
    /** A corrupt occurrence store may not be silently replaced by any empty write. */
    var locked: Boolean = false
        private set
    /**
     * Entries kept in insertion order. Legacy entries have a null day, no snapshot, and their
     * event id as their only record id.
     */
    var entries: List<SavedEntry> = emptyList()
        private set
    /**
     * Distinct event ids in entry order. Two dated entries of one event yield one id, so resolve
     * and the legacy array list each event once.
     */
    val ids: List<String> get() = entries.map { it.eventID }.distinct()
    var undo: SavedEntryUndo? = null
        private set

    /**
     * Bumped by changed(). Undo-only changes bump it too, even though they commit nothing.
     */
    private val _revision = mutableIntStateOf(0)
    /** Changes when observable Saved state changes. */
    val revision: Int get() = _revision.intValue

    /** Monotonic millisecond clock used for default timestamps. */
    var clock: () -> Long = { System.nanoTime() / 1_000_000 }

    /**
     * Runs read() so that entries, locked and legacyUnreadable are settled before any public
     * method runs.
     */
    init { read() }

    /**
     * A missing key gives an empty list, and text that is not a JSON array gives null. Non-string
     * elements are skipped and repeats dropped, so ["a",3,"a"] yields [a].
     */
    private fun legacyIds(text: String?): List<String>? {
        if (text == null) return emptyList()
        return runCatching {
            val array = JSONArray(text)
            buildList(array.length()) {
                for (i in 0 until array.length()) (array.opt(i) as? String)?.let { add(it) }
            }.distinct()
        }.getOrNull()
    }

    /**
     * Builds an undated, non-scoped entry with savedAt 0. The "legacy:" prefix sets its id apart
     * from the UUID ids that save assigns.
     */
    private fun legacyEntry(id: String) = SavedEntry(
        id = "legacy:$id",
        eventID = id,
        day = null,
        dateScoped = false,
        identities = emptySet(),
        recordIDs = setOf(id),
        snapshot = null,
        savedAt = 0L,
    )

    /**
     * With no versioned key, the store falls back to the legacy entries without locking. A
     * versioned string that does not parse, carries another version, or holds an entry that decode
     * rejects locks the store, but the legacy entries are still shown. An unreadable legacy text
     * locks only the unkeyed store.
     */
    private fun read() {
        val legacy = legacyIds(loadKey(LEGACY_KEY)).also { legacyUnreadable = it == null }.orEmpty()
            .map(::legacyEntry)
        if (!keyed) {
            entries = legacy
            locked = legacyUnreadable
            return
        }
        val stored = loadKey(V2_KEY) ?: run { entries = legacy; return }
        val didLoad = runCatching {
            val root = JSONObject(stored)
            require(root.getInt("version") == VERSION)
            val array = root.getJSONArray("entries")
            List(array.length()) { decode(array.getJSONObject(it)) }
        }.getOrNull()
        if (didLoad == null) {
            entries = legacy
            locked = true
            return
        }
        // Legacy ids already present as a versioned entry's eventID are dropped, so an id stored
        // in both formats appears once, as the versioned entry.
        val identities = didLoad.map(SavedEntry::eventID).toHashSet()
        entries = didLoad + legacy.filterNot { it.eventID in identities }
    }

    private fun changed() { _revision.intValue++ }
    /**
     * changed() runs first, so observers see the revision bump even when locked suppresses the
     * commit.
     */
    private fun write() = changed().also { if (!locked) commit(snapshot()) }

    /**
     * The legacy part is the JSON array of ids, or null when the legacy text was unreadable. An
     * unkeyed store returns no versioned part.
     */
    internal fun snapshot(): SavedWrite {
        val legacyText = if (legacyUnreadable) null else JSONArray(ids).toString()
        if (!keyed) return SavedWrite(null, legacyText)
        val root = JSONObject()
            .put("version", VERSION)
            .put("entries", JSONArray(entries.map { encode(it) }))
        return SavedWrite(root.toString(), legacyText)
    }

    // Legacy compatibility.
    fun contains(id: String) = entries.any { it.eventID == id }
    /**
     * Either removes every entry with this event id, dated ones included, or appends a
     * legacy-style entry. It never sets undo.
     */
    fun toggle(id: String) {
        if (locked) return
        entries = if (contains(id)) entries.filterNot { it.eventID == id } else entries + legacyEntry(id)
        write()
    }

    /** Removes entries whose event id or entry id is in [remove]; a single removal can be undone. */
    fun remove(remove: Collection<String>, nowMs: Long = clock()) {
        // Empty input returns without bumping revision.
        if (remove.isEmpty() || locked) return
        entries.withIndex()
            .filter { it.value.eventID in remove || it.value.id in remove }
            .takeIf { it.isNotEmpty() }
            ?.let { removed ->
                entries = entries.filterNot { it.eventID in remove || it.id in remove }
                // Undo is recorded only when exactly one entry was removed, keeping its index from
                // before removal (removing b from [a,b,c] stores index 1). Removing several
                // entries sets undo to null, dropping any earlier pending undo.
                undo = removed.singleOrNull()
                    ?.let { SavedEntryUndo(UUID.randomUUID().toString(), it.value, it.index, nowMs + UNDO_MS) }
                write()
            }
    }

    /**
     * Returns the feed events for saved ids, in ids order, plus the saved ids the feed lacks. For
     * example, ids [x,y] with only y in the feed gives ([y's event], [x]).
     */
    fun resolve(feed: ManagedFeed): Pair<List<Event>, List<String>> {
        val byID: Map<String, Event> = feed.events.associateBy(Event::id)
        val resolved = ids.asSequence().mapNotNull(byID::get).toList()
        return resolved to ids.filterNot(byID::containsKey)
    }

    /**
     * Returns the first entry that matches the event and passes the day test. The test passes when
     * the entry is undated, when it sits on requestedDay, or when the event itself is not
     * date-scoped. A null day is replaced by saveDay's choice.
     */
    fun entry(e: Event, day: String?, feed: ManagedFeed, now: Instant): SavedEntry? {
        if (entries.isEmpty()) return null
        val requestedDay = day ?: saveDay(e, null, now)
        val (identities, records) = savedIdentity(e, feed)
        val dateScoped = savedDateScoped(e)
        return entries.firstOrNull { entry ->
            entry.matches(e.id, identities, records) &&
                (!entry.dateScoped || entry.day == requestedDay || !dateScoped)
        }
    }

    fun contains(e: Event, day: String?, feed: ManagedFeed, now: Instant) =
        entry(e, day, feed, now) != null

    fun savedIdsOn(events: List<Event>, day: String?, feed: ManagedFeed, now: Instant): Set<String> {
        if (entries.isEmpty()) return emptySet()
        // Calls contains() per event, so identity and day are recomputed for each one; the empty
        // check above skips all of that.
        return events.asSequence().filter { contains(it, day, feed, now) }.mapTo(hashSetOf()) { it.id }
    }

    fun otherSavedDay(
        e: Event,
        besides: String?,
        feed: ManagedFeed,
    ): String? {
        // Returns the smallest day string among other dated entries for this event, ignoring
        // besides. Non-scoped events give null.
        if (entries.isEmpty() || !savedDateScoped(e)) return null
        val (identities, records) = savedIdentity(e, feed)
        return entries.filter { it.dateScoped && it.day != besides && it.matches(e.id, identities, records) }
            .mapNotNull(SavedEntry::day)
            .minOrNull()
    }

    fun save(e: Event, day: String?, feed: ManagedFeed, now: Instant, nowMs: Long = clock()): Boolean {
        // Refuses when the store is locked, or when an explicit day is given for a date-scoped
        // event that does not occur on it. && binds tighter than || here.
        if (locked || day != null && savedDateScoped(e) && !e.matchesDay(day, now)) return false
        // A null from saveDay means no usable day, so nothing is saved.
        val savedDay = saveDay(e, day, now) ?: return false
        // An entry already covering this occurrence makes save return false rather than add a
        // duplicate.
        if (entry(e, savedDay, feed, now) != null) return false
        val dateScoped = savedDateScoped(e)
        // saveDay's last fallback, the event's own day, need not pass matchesDay, so a dated save
        // on such a day is rejected here.
        if (dateScoped && !e.matchesDay(savedDay, now)) return false
        val (identities, records) = savedIdentity(e, feed)
        // Captures the title, venue, both-language time lines and category at save time, and these
        // values are stored with the entry.
        val snapshot = SavedSnapshot(
            title = e.title,
            venue = Bilingual(EventDisplayText.place(e.venue.english), EventDisplayText.place(e.venue.spanish)),
            time = Bilingual(
                SavedDates.occurrenceLine(e, savedDay, dateScoped, false, now, false),
                SavedDates.occurrenceLine(e, savedDay, dateScoped, true, now, false),
            ),
            category = e.category.id,
        )
        // start and end are stored as strings; decode checks them with Instant.parse when reading.
        val (start, end) = SavedClock.times(e, savedDay, dateScoped, now)
        val entry = SavedEntry(
            id = UUID.randomUUID().toString(), eventID = e.id, day = savedDay,
            dateScoped = dateScoped, identities = identities, recordIDs = records,
            snapshot = snapshot, savedAt = nowMs, start = start?.toString(), end = end?.toString(),
        )
        entries = entries + entry
        // A pending undo for the same occurrence is dropped, because restoring it would duplicate
        // the new entry.
        undo?.takeIf { it.entry.sameOccurrence(entry) }?.let { undo = null }
        write()
        return true
    }

    /**
     * Removes one entry by entry id and always replaces undo. For example, nowMs 1000 gives
     * expiresAt 31000.
     */
    fun removeEntry(id: String, nowMs: Long = clock()): SavedEntryUndo? {
        if (locked) return null
        val index = entries.indexOfFirst { it.id == id }
        if (index < 0) return null
        val removed = entries[index]
        entries = entries.filterIndexed { candidateIndex, _ -> candidateIndex != index }
        undo = SavedEntryUndo(UUID.randomUUID().toString(), removed, index, nowMs + UNDO_MS)
        write()
        return undo
    }

    fun undoRemoval(token: String, nowMs: Long): Boolean {
        val pending = undo ?: return false
        // The token must match and nowMs must be before expiresAt; once expired, undo stays set
        // until cleared.
        if (pending.token != token || nowMs >= pending.expiresAt || locked) return false
        // Undo is consumed before the duplicate check. A rejected restore then only bumps revision
        // and commits nothing.
        undo = null
        if (entries.any { it.id == pending.entry.id || it.sameOccurrence(pending.entry) }) {
            changed()
            return false
        }
        // The old index is clamped to the current size. An entry removed at index 5 from a list
        // now holding 3 goes back at 3, the end.
        entries = entries.toMutableList().also { it.add(minOf(pending.index, it.size), pending.entry) }
        write()
        return true
    }

    /**
     * Applies the expiry and duplicate checks of undoRemoval, without the token or lock check and
     * without changing state.
     */
    fun undoAvailable(nowMs: Long): Boolean {
        val pending = undo ?: return false
        return nowMs < pending.expiresAt &&
            entries.none { it.id == pending.entry.id || it.sameOccurrence(pending.entry) }
    }

    fun dismissUndo() {
        // Revision is bumped only when an undo was actually pending.
        if (undo != null) {
            undo = null
            changed()
        }
    }

    /**
     * Returns true only when a new entry was saved. A removal returns false and leaves an undo
     * pending.
     */
    fun toggle(e: Event, day: String?, feed: ManagedFeed, now: Instant, nowMs: Long = clock()): Boolean {
        val existing = entry(e, day, feed, now)
        if (existing != null) { removeEntry(existing.id, nowMs); return false }
        return save(e, day, feed, now, nowMs)
    }

    /**
     * Any overlap is enough: the same event id, a shared record id, or a shared identity.
     */
    private fun SavedEntry.matches(eventID: String, identities: Set<String>, records: Set<String>) =
        this.eventID == eventID || recordIDs.any(records::contains) || identities.any(this.identities::contains)

    /**
     * Uses the same overlap test between two entries, and additionally requires equal days when
     * both are date-scoped.
     */
    private fun SavedEntry.sameOccurrence(other: SavedEntry) =
        (eventID == other.eventID || recordIDs.any(other.recordIDs::contains) ||
            identities.any(other.identities::contains)) &&
            (!dateScoped || !other.dateScoped || day == other.day)

    companion object {
        const val LEGACY_KEY = "saved-events"
        const val V2_KEY = "saved-events-v2"
        const val VERSION = 2
        // The undo window, added to the caller's millisecond clock.
        const val UNDO_MS = 30_000L

        // apply() hands the edit to SharedPreferences without waiting for the disk write.
        fun fromPreferences(prefs: SharedPreferences): SavedEvents =
            occurrences(load = { prefs.getString(it, null) }) { write ->
                prefs.edit().also { editor -> write.putOn(editor) }.apply()
            }

        /** Creates a store that reads and commits both the occurrence and legacy keys. */
        fun occurrences(load: (String) -> String?, commit: (SavedWrite) -> Unit) =
            SavedEvents(keyed = true, loadKey = load, commit = commit)

        // Records combine the event id, the ids its review replaces, and the ids the feed lists
        // for it in supersedes. An entry saved under an old id therefore still matches the newer
        // event through recordIDs.
        fun savedIdentity(e: Event, feed: ManagedFeed): Pair<Set<String>, Set<String>> {
            val identities = setOf(MuteRules.listingKey(e))
            val records = setOf(e.id) + e.review?.replacesEventIDs.orEmpty() +
                feed.supersedes[e.id].orEmpty()
            return identities to records
        }

        /** True when the event recurs, has additional dates, or has more than one timed occurrence. */
        fun savedDateScoped(e: Event): Boolean =
            e.recurrence != null || !e.review?.additionalDateKeys.isNullOrEmpty() ||
                (e.accuracy?.occurrenceTimes?.size ?: 0) > 1

        /** The requested day if it matches, else the next matching day, else the occurrence's own day. */
        fun saveDay(e: Event, requested: String?, now: Instant): String? {
            // The requested day wins only when the event occurs on it; otherwise the next matching
            // day is searched.
            if (requested != null && e.matchesDay(requested, now)) return requested
            e.nextMatchingDay(fresnoToday(now), 366, now)?.let { return it }
            return e.occurrenceDateKey(now)
        }

        private fun JSONArray.strings() = buildSet {
            for (index in 0 until length()) add(getString(index))
        }

        private fun bi(o: JSONObject) = Bilingual(o.getString("english"), o.getString("spanish"))

        private fun Bilingual.json() = JSONObject().put("english", english).put("spanish", spanish)

        internal fun decode(o: JSONObject): SavedEntry {
            // Requires the parsed date to print back exactly as stored. Any other form throws, and
            // read then locks.
            val day = if (o.isNull("day")) null else o.getString("day").also { require(LocalDate.parse(it).toString() == it) }
            val snapshot = if (o.isNull("snapshot")) null else o.getJSONObject("snapshot").let { snapshot ->
                SavedSnapshot(
                    title = bi(snapshot.getJSONObject("title")),
                    venue = bi(snapshot.getJSONObject("venue")),
                    time = bi(snapshot.getJSONObject("time")),
                    category = snapshot.getString("category"),
                )
            }
            return SavedEntry(
                id = o.getString("id"),
                eventID = o.getString("eventID"),
                day = day,
                dateScoped = o.getBoolean("dateScoped"),
                identities = o.getJSONArray("identities").strings(),
                recordIDs = o.getJSONArray("recordIDs").strings(),
                snapshot = snapshot,
                savedAt = o.getLong("savedAt"),
                start = optionalInstant(o, "start"),
                end = optionalInstant(o, "end"),
            )
        }

        private fun optionalInstant(o: JSONObject, key: String): String? {
            if (o.isNull(key)) return null
            // Non-string values throw instead of being coerced. Instant.parse only validates, and
            // the original text is returned.
            val value = o.get(key) as? String ?: error("Invalid Saved instant")
            Instant.parse(value)
            return value
        }

        // Sets are sorted so an entry always serializes the same way. Null fields become JSON
        // null, which decode reads back through isNull.
        internal fun encode(e: SavedEntry): JSONObject = JSONObject()
            .put("id", e.id)
            .put("eventID", e.eventID)
            .put("day", e.day ?: JSONObject.NULL)
            .put("dateScoped", e.dateScoped)
            .put("identities", JSONArray(e.identities.sorted()))
            .put("recordIDs", JSONArray(e.recordIDs.sorted()))
            .put("snapshot", e.snapshot?.let { snapshot ->
                JSONObject()
                    .put("title", snapshot.title.json())
                    .put("venue", snapshot.venue.json())
                    .put("time", snapshot.time.json())
                    .put("category", snapshot.category)
            } ?: JSONObject.NULL)
            .put("savedAt", e.savedAt)
            .put("start", e.start ?: JSONObject.NULL)
            .put("end", e.end ?: JSONObject.NULL)
    }
}
