/*
 * Every decoding failure here surfaces as FeedException.Invalid or FeedException.NeedsUpdate.
 * ManagedFeedDecoder never returns a partial result unless decodeNetwork has salvaged the feed.
 */
package com.ixlevo

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Strict decoder for the organizer-managed feed. Any document that breaks a
 * rule below is rejected as a whole unless the network path can drop a few
 * bad records.
 */
object ManagedFeedDecoder {
    /**
     * The root "kind" value must equal this exact string. A non-string kind compares unequal and
     * is rejected.
     */
    private const val KIND = "organizer-managed-feed"

    /** Upper bounds on the number of records and on the payload size. */
    const val MAX_RECORDS = 2000
    /**
     * The byte limit is checked against the raw payload before any text decoding. MAX_RECORDS caps
     * both the events array and the supersedes array.
     */
    const val MAX_BYTES = 8_000_000

    /** Decode exactly the unified file; any invalid record rejects it. */
    fun decodeStrict(bytes: ByteArray): ManagedFeed {
        if (bytes.size > MAX_BYTES) throw FeedException.Invalid("Managed feed too large")
        // decodeToString replaces malformed UTF-8 sequences instead of throwing, so bad encoding
        // surfaces later as a JSON or field error.
        val text = bytes.decodeToString()
        // The strict path reports zero dropped records and keeps the exact input text as
        // acceptedJson.
        return decodeRoot(parseObject(text), text, droppedRecordCount = 0)
    }

    /** Decode a freshly fetched file. When strict decoding fails, records that
     * do not decode, are not managed or do not validate are dropped and the
     * rest is decoded again, provided only a few records were dropped. */
    fun decodeNetwork(bytes: ByteArray): ManagedFeed {
        try {
            return decodeStrict(bytes)
        } catch (error: FeedException) {
            // A newer version is never salvaged by dropping records, so the update request reaches
            // the caller unchanged.
            if (error is FeedException.NeedsUpdate) throw error
            // An oversized payload cannot be salvaged either, so the size error reaches the caller.
            if (bytes.size > MAX_BYTES) throw error
            val text = bytes.decodeToString()
            // If the text is not a JSON object at all, the original strict error is rethrown
            // rather than the parse error.
            val root = runCatching { parseObject(text) }.getOrElse { throw error }
            val events = root.opt("events") as? JSONArray ?: throw error
            // The salvage pass works per element, so an over-long events array fails with the
            // strict error before any record is examined.
            if (events.length() > MAX_RECORDS) throw error
            // seen tracks IDs already processed. A later record that repeats an ID is skipped
            // without being added to rejected, yet it still counts as dropped.
            val seen = HashSet<String>()
            val accepted = JSONArray()
            // Insertion-ordered set of the IDs of dropped records that had a string id. Records
            // without one are dropped silently.
            val rejected = linkedSetOf<String>()
            for (index in 0 until events.length()) {
                val value = events.opt(index)
                val item = value as? JSONObject
                val id = item?.opt("id") as? String
                if (id != null && !seen.add(id)) continue
                fun reject() { if (id != null) rejected.add(id) }
                // Each record is decoded alone, and any decoding exception turns it into a
                // rejection rather than failing the whole feed.
                val decoded = item?.let { runCatching { decodeEvent(it) }.getOrNull() }
                if (decoded == null) {
                    reject()
                    continue
                }
                if (decoded.id != id && !seen.add(decoded.id)) continue
                val isAuthored = isManagedRecord(decoded)
                // validate runs on a one-element list, so only per-event rules apply here.
                // Cross-record uniqueness is enforced by seen, and decodeRoot validates the
                // surviving list again as a whole.
                val compatible = isAuthored && runCatching { validate(listOf(decoded)) }.isSuccess
                if (isAuthored && compatible) accepted.put(value) else reject()
            }
            // Dropped covers rejected records and skipped duplicates alike, because neither was
            // added to accepted.
            val dropped = events.length() - accepted.length()
            // Every record passed on its own, so the strict failure lies at document level (kind,
            // supersedes, or the whole list) and the original error is rethrown.
            if (dropped == 0) throw error
            // Give up when nothing survives or more than 5% of the records were dropped.
            if (accepted.length() == 0 || dropped * 20 > events.length()) {
                throw FeedException.Invalid("Too many invalid managed events.")
            }
            root.put("events", accepted)
            // The filtered root is reserialized, so acceptedJson holds the filtered document
            // rather than the fetched bytes.
            val safeText = root.toString()
            // The filtered document goes through the full strict root checks again, with the
            // dropped count recorded.
            return decodeRoot(parseObject(safeText), safeText, dropped)
                .copy(droppedIDs = rejected)
        }
    }

    /**
     * Syntax errors, and top-level arrays or scalars, all become the same Invalid error.
     */
    private fun parseObject(text: String): JSONObject =
        runCatching { JSONTokener(text).nextValue() }.getOrNull() as? JSONObject
            ?: throw FeedException.Invalid("Managed feed is not a JSON object")

    /**
     * Checks run in a fixed order, and the first failure throws: kind, version, events and
     * supersedes presence, each record's decoding, each mapping, the managed rule, then validate.
     */
    private fun decodeRoot(
        root: JSONObject,
        text: String,
        droppedRecordCount: Int
    ): ManagedFeed {
        val kind = root.opt("kind")
        val version = root.opt("version")
        if (kind != KIND) throw FeedException.Invalid("Invalid managed feed kind")
        // Only version 1 is understood; a numeric 1.0 counts as 1, any other
        // number asks for an update.
        val current = version is Number && version.toDouble() == 1.0
        if (!current) {
            if (version is Number) throw FeedException.NeedsUpdate("Managed feed version $version")
            throw FeedException.Invalid("Invalid managed feed version")
        }
        val events = root.opt("events") as? JSONArray
            ?: throw FeedException.Invalid("Missing events")
        val supersedes = root.opt("supersedes") as? JSONArray
            ?: throw FeedException.Invalid("Missing supersedes")
        if (supersedes.length() > MAX_RECORDS) {
            throw FeedException.Invalid("Too many supersedes mappings")
        }
        val decoded = ArrayList<Event>(events.length())
        for (i in 0 until events.length()) {
            // A non-object element in events rejects the whole document.
            val obj = events.opt(i) as? JSONObject ?: throw FeedException.Invalid("Invalid record")
            decoded.add(
                try {
                    decodeEvent(obj)
                } catch (err: FeedException) {
                    // Decoder errors keep their own message. Any other runtime exception from
                    // decoding is wrapped as an invalid record.
                    throw err
                } catch (err: RuntimeException) {
                    throw FeedException.Invalid("Invalid record: ${err.message}")
                }
            )
        }
        val superseded = LinkedHashMap<String, List<String>>()
        for (i in 0 until supersedes.length()) {
            val pair = supersedes.opt(i) as? JSONObject ?: throw FeedException.Invalid("Invalid mapping")
            val eventID = reqString(pair, "eventID")
            val sourceIDs = reqStrings(pair, "sourceIDs")
            // Each mapping needs a "managed:" target, at most 50 source IDs, and no managed source
            // IDs. put returning a previous value means the target is a duplicate. Because of
            // short-circuiting, put only runs once the earlier checks pass.
            if (!eventID.startsWith("managed:") || sourceIDs.size > 50
                || sourceIDs.any { it.startsWith("managed:") }
                || superseded.put(eventID, sourceIDs) != null
            ) {
                throw FeedException.Invalid("Invalid managed feed")
            }
        }
        // Every record must be managed. A single unmanaged record fails strict decoding, which in
        // decodeNetwork leads to the per-record salvage pass.
        if (decoded.any { !isManagedRecord(it) }) {
            throw FeedException.Invalid("Invalid managed feed")
        }
        validate(decoded)
        return ManagedFeed(decoded, superseded, droppedRecordCount, acceptedJson = text)
    }

    /** True only for a managed record that has a source profile and the
     * Pacific source timezone. */
    fun isManagedRecord(event: Event): Boolean =
        event.id.startsWith("managed:") &&
            event.sourceProfile != null &&
            event.sourceTimezone == "America/Los_Angeles"

    /** Enforces the per-event invariants and throws on the first invalid event. */
    fun validate(events: List<Event>) {
        // The size cap is checked before any per-event work.
        if (events.size > MAX_RECORDS) {
            throw FeedException.Invalid("Invalid records or too many events.")
        }
        val seen = HashSet<String>()
        for (event in events) {
            val bilingual = listOf(event.title, event.description, event.venue, event.address)
            // The id must be non-blank and unique within the list passed in.
            if (event.id.isBlankSwift() || !seen.add(event.id)) invalidEvent(event)
            for (pair in bilingual) {
                if (pair.english.isBlankSwift() || pair.spanish.isBlankSwift()) invalidEvent(event)
            }
            // Partial coordinates are malformed; missing coordinates must be
            // collectively absent.
            val latitude = event.latitude
            val longitude = event.longitude
            // Latitude and longitude must be both present or both absent.
            if ((latitude == null) != (longitude == null)) invalidEvent(event)
            if (latitude != null && (!latitude.isFinite() || latitude !in -90.0..90.0)) {
                invalidEvent(event)
            }
            if (longitude != null && (!longitude.isFinite() || longitude !in -180.0..180.0)) {
                invalidEvent(event)
            }
            // Instants are compared, so an end without a start, or an end before the start, is
            // invalid.
            if (event.endDate != null &&
                (event.startDate == null || event.endDate < event.startDate)
            ) {
                invalidEvent(event)
            }
            // A record without a source profile needs a precise start and coordinates.
            if (event.sourceProfile == null &&
                (event.startDate == null || !event.hasCoordinate)
            ) {
                invalidEvent(event)
            }
            if (event.sourceMonthDay != null &&
                !isCalendarDate("2000-${event.sourceMonthDay}")
            ) {
                invalidEvent(event)
            }
            // These shape checks run before the comparison below. That lets fixed-width YYYY-MM-DD
            // strings be compared as plain strings, which orders them the same as the dates.
            for (date in listOfNotNull(event.startLocalDate, event.sourceCalendarDate, event.endLocalDate)) {
                if (!isCalendarDate(date)) invalidEvent(event)
            }
            if (event.endLocalDate != null &&
                (event.startLocalDate == null || event.endLocalDate < event.startLocalDate)
            ) {
                invalidEvent(event)
            }
            for (time in listOfNotNull(event.startTime, event.endTime, event.doorsTime)) {
                // Only 24-hour HH:mm is accepted. For example, "09:30" and "23:59" pass, while
                // "9:30", "24:00" and "09:30:00" fail.
                if (!clock.matches(time)) {
                    invalidEvent(event)
                }
            }
            // The source timezone must be a known zone ID.
            if (event.sourceTimezone != null &&
                runCatching { ZoneId.of(event.sourceTimezone) }.isFailure
            ) {
                invalidEvent(event)
            }
            if (event.sourceURL != null && !isSafeHttps(event.sourceURL)) {
                invalidEvent(event)
            }
            val recurrence = event.recurrence
            if (recurrence != null) {
                // Any weekday outside 1 to 7 or ordinal outside 1 to 5 rejects the event. Empty
                // lists pass.
                if (recurrence.weekdays.any { it !in 1..7 } || recurrence.ordinals.any { it !in 1..5 }) {
                    invalidEvent(event)
                }
                // Recurring events need a review disclaimer in both languages.
                if (event.review?.disclaimer?.english.isNullOrEmpty() ||
                    event.review?.disclaimer?.spanish.isNullOrEmpty()
                ) {
                    invalidEvent(event)
                }
                // Either endpoint must be a calendar date even when its
                // companion is absent.
                for (date in listOfNotNull(recurrence.validFrom, recurrence.validThrough)) {
                    if (!isCalendarDate(date)) invalidEvent(event)
                }
                // This is a string comparison, which is valid only because both dates already
                // passed isCalendarDate.
                if (recurrence.validFrom != null && recurrence.validThrough != null
                    && recurrence.validThrough < recurrence.validFrom
                ) {
                    invalidEvent(event)
                }
            }
        }
    }

    /**
     * Returns Nothing, so every call ends control flow at that point, and the message names the
     * offending event id.
     */
    private fun invalidEvent(event: Event): Nothing =
        throw FeedException.Invalid("Invalid event ${event.id}")

    /** Shape-checks a `YYYY-MM-DD` calendar date and requires it to round
     * trip through LocalDate, so impossible dates such as 2026-02-31 are
     * rejected. */
    fun isCalendarDate(value: String): Boolean {
        if (!dateKey.matches(value)) return false
        return runCatching {
            // ISO_LOCAL_DATE throws on an impossible day, and the runCatching turns that into
            // false. The toString comparison also rejects any value that would not format back
            // identically.
            LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
                .toString() == value
        }.getOrDefault(false)
    }

    /** Requires https, a non-empty host and no user info; values that do
     * not parse are unsafe. */
    fun isSafeHttps(value: String): Boolean = runCatching {
        val uri = URI(value)
        // URI leaves host null when the authority cannot be parsed as a host, so such values fail.
        // URI syntax errors are caught and yield false.
        uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null
    }.getOrDefault(false)

    private val dateKey = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    /**
     * Hours 00 to 23 and minutes 00 to 59, with exactly two digits each.
     */
    private val clock = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")

    // =====================================================================
    // Manual decode to the Event value type
    // =====================================================================

    fun decodeEvent(o: JSONObject): Event {
        // Required fields throw FeedException.Invalid as soon as one is missing or mistyped. For
        // optional fields, an absent key and an explicit JSON null both decode to null.
        val id = reqString(o, "id")
        val title = reqBilingual(o, "title")
        val description = reqBilingual(o, "description")
        val venue = reqBilingual(o, "venue")
        val address = reqBilingual(o, "address")
        val category = Category.of(reqString(o, "category"))
        val latitude = optNumber(o, "latitude")
        val longitude = optNumber(o, "longitude")
        val startDate = optInstant(o, "startDate")
        val endDate = optInstant(o, "endDate")
        val startLocalDate = optStr(o, "startLocalDate")
        val sourceCalendarDate = optStr(o, "sourceCalendarDate")
        val endLocalDate = optStr(o, "endLocalDate")
        val sourceMonthDay = optStr(o, "sourceMonthDay")
        val startTime = optStr(o, "startTime")
        val endTime = optStr(o, "endTime")
        val doorsTime = optStr(o, "doorsTime")
        val sourceURL = optStr(o, "sourceURL")
        val sourceProfile = optStr(o, "sourceProfile")
        val sourceTimezone = optStr(o, "sourceTimezone")
        val dateBasis = optStr(o, "dateBasis")
        // A present recurrence must carry the weekdays and ordinals arrays and a bilingual label.
        // The validity dates are optional.
        val recurrence = optObject(o, "recurrence")?.let {
            Recurrence(
                weekdays = reqInts(it, "weekdays"),
                ordinals = reqInts(it, "ordinals"),
                validFrom = optStr(it, "validFrom"),
                validThrough = optStr(it, "validThrough"),
                label = reqBilingual(it, "label")
            )
        }
        // A present review must supply every reqString, reqBool and reqStrings field. Only the
        // disclaimer, timeLabel and sourceLanguages may be absent.
        val review = optObject(o, "review")?.let {
            Review(
                candidateID = reqString(it, "candidateID"),
                kind = reqString(it, "kind"),
                status = reqString(it, "status"),
                yearAssumed = reqBool(it, "yearAssumed"),
                disclaimer = optBilingual(it, "disclaimer"),
                searchQuery = reqString(it, "searchQuery"),
                sourcePostIDs = reqStrings(it, "sourcePostIDs"),
                publicationDates = reqStrings(it, "publicationDates"),
                replacesEventIDs = reqStrings(it, "replacesEventIDs"),
                additionalDateKeys = reqStrings(it, "additionalDateKeys"),
                timeLabel = optBilingual(it, "timeLabel"),
                sourceLanguages = optStrings(it, "sourceLanguages")
            )
        }
        val accuracy = optObject(o, "accuracy")?.let { acc ->
            // revision and baseline are required but not kept.
            reqString(acc, "revision")
            // optObject already throws when baseline is present but not an object, so this check
            // catches only a missing or null baseline.
            val baselineIsValid = optObject(acc, "baseline") != null
            if (!baselineIsValid) throw FeedException.Invalid("accuracy.baseline")
            val listingID = optStr(acc, "listingID")
            val timeNotice = optBilingual(acc, "timeNotice")
            val occurrences = optObject(acc, "occurrenceTimes")?.let { times ->
                val map = LinkedHashMap<String, Clock>()
                // Every occurrence value must be an object, and each start and end inside it is an
                // optional string.
                for (key in times.keys().asSequence()) {
                    val clock = times.opt(key) as? JSONObject
                        ?: throw FeedException.Invalid("occurrenceTimes")
                    map[key] = Clock(optStr(clock, "start"), optStr(clock, "end"))
                }
                map
            }
            Accuracy(
                listingID = listingID,
                timeNotice = timeNotice,
                occurrenceTimes = occurrences
            )
        }
        // Admission decodes all-or-nothing: a present admission missing kind
        // or text is dropped in full rather than half-decoded.
        val admission = (o.opt("admission") as? JSONObject)?.let { adm ->
            val kind = adm.opt("kind") as? String
            val text = adm.opt("text") as? String
            if (kind != null && text != null) Admission(kind, text) else null
        }
        // An unsafe ticket or flyer link discards only that link, never the event.
        val ticketURL = (o.opt("ticketURL") as? String)?.takeIf { isSafeHttps(it) }
        // takeIf yields null for an unsafe link, so the rest of the event is kept.
        val flyerURL = (o.opt("flyerURL") as? String)?.takeIf { isSafeHttps(it) }
        // Attribution decodes all-or-nothing, and only a valid credit survives.
        val discoveryCredit = (o.opt("discoveryCredit") as? JSONObject)?.let { cred ->
            val provider = cred.opt("provider") as? String
            val url = cred.opt("url") as? String
            // A credit with a missing field, a non-string field, or a failing isValidCredit check
            // becomes null without rejecting the event.
            if (provider != null && url != null && isValidCredit(provider, url)) {
                DiscoveryCredit(provider, url)
            } else null
        }
        // Structural checks end here. Cross-field rules such as date order and coordinate ranges
        // are left to validate.
        return Event(
            id = id, title = title, description = description, venue = venue, address = address,
            category = category, latitude = latitude, longitude = longitude, startDate = startDate,
            endDate = endDate, startLocalDate = startLocalDate,
            sourceCalendarDate = sourceCalendarDate, endLocalDate = endLocalDate,
            sourceMonthDay = sourceMonthDay,
            startTime = startTime, endTime = endTime, doorsTime = doorsTime, sourceURL = sourceURL,
            sourceProfile = sourceProfile, sourceTimezone = sourceTimezone, dateBasis = dateBasis,
            recurrence = recurrence, review = review, accuracy = accuracy,
            admission = admission,
            ticketURL = ticketURL,
            flyerURL = flyerURL,
            discoveryCredit = discoveryCredit
        )
    }

    /** Accepts only the known provider with a plain https post path on its
     * own host; every other credit is rejected. */
    fun isValidCredit(provider: String, url: String): Boolean = runCatching {
        val uri = URI(url)
        when (provider) {
            "valley-echoes" ->
                uri.scheme == "https" && uri.host == "newsletter.example" &&
                    uri.userInfo == null && uri.port == -1 &&
                    uri.rawQuery == null && uri.rawFragment == null &&
                    Regex("^/p/[a-z0-9-]+$").matches(uri.path ?: "")
            else -> false
        }
    }.getOrDefault(false)

    // --- JSON helpers (strict, presence-distinguishing) -------------------

    private fun present(obj: JSONObject, key: String): Boolean =
        obj.has(key) && obj.opt(key) != JSONObject.NULL

    /**
     * An absent key or JSON null gives null. A present non-string value, such as 42, throws rather
     * than being coerced.
     */
    private fun optStr(obj: JSONObject, key: String): String? =
        if (!present(obj, key)) null else (obj.opt(key) as? String)
            ?: throw FeedException.Invalid("$key must be a string")

    /**
     * An empty string still counts as present here. Blankness is checked only where validate does
     * so.
     */
    private fun reqString(obj: JSONObject, key: String): String =
        optStr(obj, key) ?: throw FeedException.Invalid("$key is required")

    /**
     * There is no absent case: a missing key, a null, or the string "true" all throw.
     */
    private fun reqBool(obj: JSONObject, key: String): Boolean =
        obj.opt(key) as? Boolean ?: throw FeedException.Invalid("$key must be a boolean")

    /**
     * Integer and decimal JSON numbers are both widened to Double. A numeric string is rejected.
     */
    private fun optNumber(obj: JSONObject, key: String): Double? =
        if (!present(obj, key)) null else (obj.opt(key) as? Number)?.toDouble()
            ?: throw FeedException.Invalid("$key must be a number")

    private fun optObject(obj: JSONObject, key: String): JSONObject? =
        if (!present(obj, key)) null else (obj.opt(key) as? JSONObject)
            ?: throw FeedException.Invalid("$key must be an object")

    /**
     * A missing or null array is an error. An empty array is allowed.
     */
    private fun reqArray(obj: JSONObject, key: String): JSONArray =
        obj.opt(key) as? JSONArray ?: throw FeedException.Invalid("$key must be an array")

    private fun reqStrings(obj: JSONObject, key: String): List<String> {
        val arr = reqArray(obj, key)
        // A single non-string element rejects the whole array.
        return (0 until arr.length()).map { arr.opt(it) as? String
            ?: throw FeedException.Invalid("$key must hold strings") }
    }

    /** Optional strings array: absent → null; present must be an array of
     * strings. */
    private fun optStrings(obj: JSONObject, key: String): List<String>? =
        if (!present(obj, key)) null else reqStrings(obj, key)

    private fun reqInts(obj: JSONObject, key: String): List<Int> {
        val arr = reqArray(obj, key)
        return (0 until arr.length()).map { index ->
            val number = arr.opt(index) as? Number
                ?: throw FeedException.Invalid("$key must hold integers")
            // Example: 3 and 2.0 both become ints, while 1e10 exceeds Int range and throws. NaN
            // fails the floor comparison because NaN never equals itself.
            val value = number.toDouble()
            // Only whole numbers within Int range are accepted; 1.5 is an
            // error, never weekday 1.
            if (value != floor(value) || value.isInfinite() ||
                value > Int.MAX_VALUE.toDouble() || value < Int.MIN_VALUE.toDouble()
            ) {
                throw FeedException.Invalid("$key must hold integers")
            }
            value.toInt()
        }
    }

    private fun reqBilingual(obj: JSONObject, key: String): Bilingual =
        optBilingual(obj, key) ?: throw FeedException.Invalid("$key is required")

    /**
     * Once a bilingual object is present, both english and spanish must be strings. An empty
     * string is allowed here.
     */
    private fun optBilingual(obj: JSONObject, key: String): Bilingual? {
        val b = optObject(obj, key) ?: return null
        return Bilingual(reqString(b, "english"), reqString(b, "spanish"))
    }

    private fun optInstant(obj: JSONObject, key: String): Instant? {
        val raw = optStr(obj, key) ?: return null
        // Fractional seconds are optional, so the whole-second form parses too.
        return runCatching {
            // An offset or Z is required. For example, 2026-05-01T19:00:00-07:00 parses, while a
            // value without an offset throws Invalid.
            OffsetDateTime.parse(raw, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                .toInstant()
        }.getOrNull() ?: throw FeedException.Invalid("$key must be an ISO-8601 date")
    }
}
