/*
 * Turns an event into the text shown on its share card and shared with its link. The companion's
 * make picks one occurrence day, builds absolute date text, address, admission, conditions and a
 * time line, and records that day's confirmed start and end instants in fresnoZone. At export
 * time, relative, exportTitle and exportQualifiers compare those instants with the current
 * instant, so "Tonight" wording appears only while it still holds. The street, headlineStreet and
 * locationLabel helpers pull a short street line from the address or venue text, falling back to
 * the venue and then to an unconfirmed label.
 */
package com.ixlevo

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Render scale of the shared card image. */
const val ShareCardScale = 3   // 3× render scale

// Display text for an event's share card and the text shared with its link.
data class ShareCardContent(
    val title: String,
    val date: String,
    val venue: String,
    val url: String,
    val spanish: Boolean,
    val descriptor: String = "",
    val admission: String = "",
    val address: String = "",
    val locationLabel: String = "",
    val dateParts: ShareDateParts? = null,
    val timeZoneLabel: String = "",
    val time: String = "",
    val recurrence: String = "",
    val qualifiers: String = "",
    val source: String = "",
    val flyerURL: String? = null,
    // Occurrence day and confirmed instants, used for the relative date
    // computed at export time.
    val occurrenceKey: String? = null,
    val confirmedStart: java.time.Instant? = null,
    val confirmedEnd: java.time.Instant? = null,
    // Whether the export may name the day relatively ("Today", "Tonight").
    val relativeAllowed: Boolean = false,
) {
    /**
     * The shown properties replace an empty field with a localized "not listed" text, so the card
     * never has a blank title, venue or time.
     */
    val linkLabel: String get() = if (spanish) "VER EVENTO" else "VIEW EVENT"
    val shownTitle: String
        get() = title.ifEmpty { if (spanish) "Título no indicado" else "Title not listed" }
    val shownVenue: String
        get() = venue.ifEmpty { if (spanish) "Lugar no indicado" else "Venue not listed" }
    val shownTime: String
        get() = keepClocksTogether(
            time.ifEmpty { if (spanish) "Hora no indicada" else "Time not listed" },
        )

    // Relative label only for the occurrence on the current Fresno day;
    // "Tonight" when it starts at 6 PM or later and has not yet ended.
    fun relative(now: java.time.Instant): String? {
        // Null, meaning no relative wording, unless make allowed it and the occurrence key equals
        // the current day's key from fresnoDateKey.
        if (!relativeAllowed || occurrenceKey != fresnoDateKey(now)) return null
        val start = confirmedStart
        // Evening means a start at 18:00 or later in fresnoZone that is still upcoming or whose
        // end is after now; a 19:00 to 23:00 event checked at 21:00 counts, but the same event
        // checked at 23:30 does not.
        val tracking = start != null &&
            start.atZone(fresnoZone).hour >= 18 &&
            (start >= now || (confirmedEnd?.isAfter(now) ?: false))
        // A daytime occurrence gives "Today" in English but an empty string in Spanish, which
        // callers see as non-null.
        return when {
            tracking -> if (spanish) "Esta noche" else "Tonight"
            spanish -> ""
            else -> "Today"
        }
    }

    fun exportTitle(now: java.time.Instant): String = replacingStaleRelative(shownTitle, now)
    fun exportQualifiers(now: java.time.Instant): String =
        replacingStaleRelative(qualifiers, now)

    // "Tonight"/"Esta noche" stays only while it is still true; otherwise it
    // becomes the absolute date.
    private fun replacingStaleRelative(text: String, now: java.time.Instant): String {
        val truth = if (spanish) "Esta noche" else "Tonight"
        // Text is kept unchanged only while relative(now) still yields the evening label in the
        // card's language.
        if (relative(now) == truth) return text
        // Every case-insensitive whole-word "tonight" or "esta noche" becomes the card's date in
        // square brackets, so a title read after the evening has passed still names its day.
        return Regex("(?i)\\btonight\\b|\\besta noche\\b")
            .replace(text) { "[$date]" }
    }

    // Source handle, shown only for a single-word "@" handle that is not the
    // app's own account or site.
    val attribution: String
        get() {
            // The handle drops surrounding "@" and is lowercased before comparing with the app's
            // own account names.
            val trimmed = source.trim()
            val handle = trimmed.trim('@').lowercase(Locale.ROOT)
            // A value with "://" is parsed as a URL, anything else as a host built from the
            // handle; a malformed value leaves host null, which matches no own site.
            val host = runCatching {
                URI(if (trimmed.contains("://")) trimmed else "https://$handle").host?.lowercase(Locale.ROOT)
            }.getOrNull()
            val ownSite = host in setOf(
                "cityevents.example",
                "www.cityevents.example",
                "eventosciudad.example",
                "www.eventosciudad.example",
            )
            // Empty sources, the app's own handles and links to its own sites all give no
            // attribution.
            if (trimmed.isEmpty() || setOf("cityevents", "eventosciudad").contains(handle) || ownSite) return ""
            val name = trimmed.trim(*charArrayOf())
            // Only text that starts with "@" and has no whitespace is shown.
            if (!trimmed.startsWith("@") || name.isEmpty() || name.any { it.isWhitespace() }) return ""
            return "@$name"
        }

    val textDetailLine: String
        get() = listOf(date, shownTime, shownVenue).filter { it.isNotEmpty() }.joinToString("")

    /**
     * Uses the raw time, venue and address rather than the shown fallbacks, so missing fields are
     * simply left out of the comma-separated summary.
     */
    fun spokenSummary(now: Instant): String =
        listOf(exportTitle(now), date, time, venue, address, admission, exportQualifiers(now))
            .filter { it.isNotEmpty() }
            .joinToString(", ")

    companion object {
        // Lines that state a condition of attending.
        private val conditionPattern = Regex(
            "(?i)\\$|\\b(?:free|gratis|cover|admission|entrada|21\\+|18\\+|" +
                "all.ages|todas las edades|NOTAFLOF|funds|fondos|turned away|" +
                "cash|efectivo|registration|register|RSVP|inscrip|reserva|require|" +
                "must|only|except|until|before|after|pass|pase|limited|limitado|" +
                "bring|traer|cancel|postpon|reschedul|reprogram|aplaz|confirm|" +
                "unconfirmed|unknown|conflict|por confirmar|not listed|no indicado|" +
                "weather|rain|lluvia)",
        )
        // Marks text that is a placeholder or a bare link, which street and locationLabel refuse
        // to use as a location.
        private val placeholder = Regex(
            "(?i)\\b(tbd|tba|unknown|unconfirmed|por confirmar)\\b|https?://",
        )
        // Matches a whole address that is only an optional "Address:"-style prefix plus a
        // placeholder phrase, or any text starting with a link.
        private val missingAddress = Regex(
            "(?i)^(?:(?:address|location|direcci[oó]n|ubicaci[oó]n)\\s*[:—-]?\\s*)?" +
                "(?:tbd|tba|unknown|unconfirmed|not (?:listed|confirmed|provided)|" +
                "por confirmar|no (?:indicad[oa]|confirmad[oa])|desconocid[oa])[.!]*$|^https?://",
        )
        // Lowercased words that mark the street type; street and headlineStreet find the last word
        // in this set.
        private val streetTypes = setOf(
            "street", "", "avenue", "", "", "boulevard", "", "road",
            "", "drive", "", "lane", "", "court", "", "way", "place",
            "", "terrace", "", "circle", "", "parkway", "",
            "highway", "", "trail", "", "pike",
        )
        private val directions = setOf(
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "",
        )

        // Builds the card for one occurrence: the selected day when it is a
        // valid occurrence, otherwise the occurrence for now.
        fun make(
            event: Event,
            spanish: Boolean,
            selectedDay: String?,
            now: java.time.Instant,
        ): ShareCardContent {
            // A guessed source year suppresses the split date parts and relative wording.
            val yearAssumed = event.hasUnknownSourceYear || event.review?.yearAssumed == true
            // A selected day is used only when the event accepts it as an occurrence; otherwise,
            // and when nothing is selected, the occurrence for now is used, which may itself be
            // null.
            val dayKey: String? = when (selectedDay) {
                null -> event.occurrenceDateKey(now)
                else -> (if (event.validShareOccurrence(selectedDay)) selectedDay else null)
                    ?: event.occurrenceDateKey(now)
            }
            // A missing or unparsable day key falls back to the localized "Date unconfirmed" text.
            val occurrenceDate: LocalDate? = dayKey?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            val date = occurrenceDate?.let { absoluteDate(it, spanish) }
                ?: if (spanish) "Fecha no confirmada" else "Date unconfirmed"
            val rangeEnd = event.occurrenceEndDateKey(now)
            // A single non-recurring event whose range ends on a different day than the chosen one
            // shows both dates; overnight events and recurrences show only the start day.
            val multiDay = event.recurrence == null &&
                !event.endsOvernight() &&
                rangeEnd != null &&
                rangeEnd != dayKey
            val shownDate = if (multiDay) {
                val end = rangeEnd?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                if (end != null) date + "" + absoluteDate(end, spanish) else date
            } else {
                date
            }
            val venue = event.venue.text(spanish).trim()
            val rawAddress = displayAddress(event.address.text(spanish))
            // An address identical to the venue is dropped so the card does not print it twice.
            val address = if (rawAddress == venue) "" else rawAddress
            val occDate = occurrenceDate
            // Split date parts exist only for a parsed single day with a known year, giving
            // weekday, short month, two-digit day and year with periods removed.
            val dateParts = if (!yearAssumed && !multiDay && occDate != null) {
                ShareDateParts(
                    part(occDate, spanish, "EEEE"),
                    part(occDate, spanish, "MMM"),
                    part(occDate, spanish, "dd"),
                    part(occDate, spanish, "yyyy"),
                )
            } else {
                null
            }
            // The local Los Angeles zone gets no label.
            val timezone = event.sourceTimezone?.takeIf { it.isNotEmpty() && it != "America/Los_Angeles" }.orEmpty()
            val descriptor = event.category.label(spanish)
            // Admission is shown only when Sharing classifies it as something other than unlisted.
            val admissionKind = Sharing.displayKind(event.admission)
            val admission = event.admission
                ?.takeIf { admissionKind != null && admissionKind != "unlisted" }
                ?.let { Sharing.admissionLine(it, spanish) }
                .orEmpty()
            // Review disclaimer lines first, then conditions from the
            // description, each line once.
            val descriptionConditions = buildList {
                event.review?.disclaimer?.text(spanish)?.let(::add)
                add(conditions(event.description.text(spanish)))
            }.flatMap { it.split("\n") }.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            val notice = timeNotice(event, spanish)
            val occurrenceStart = dayKey?.let { event.listedStartTime(it) }
            var time = ""
            var startInstant: java.time.Instant? = null
            var endInstant: java.time.Instant? = null
            // Time sources in priority order: a doors or accuracy notice, the review's time label,
            // the listed start for the chosen day, the single start date of a non-recurring event,
            // then "Time not listed".
            when {
                notice != null -> time = notice
                !event.review?.timeLabel?.text(spanish).isNullOrEmpty() ->
                    time = event.review?.timeLabel!!.text(spanish)
                // This branch needs a non-date-only event with a day key and a start that clock
                // can parse; only here and in the next branch are confirmed instants set.
                !event.isDateOnly && dayKey != null &&
                    occurrenceStart != null && clock(occurrenceStart, spanish) != null -> {
                    time = clock(occurrenceStart, spanish)!!
                    startInstant = instantOf(dayKey, occurrenceStart)
                    val end = event.listedEndTime(dayKey)
                    if (end != null && clock(end, spanish) != null) {
                        time += "" + clock(end, spanish)
                        endInstant = instantOf(dayKey, end)
                        // A listed end at or before the start ends the next day.
                        if (endInstant != null && startInstant != null &&
                            !endInstant.isAfter(startInstant)
                        ) {
                            endInstant = ZonedDateTime
                                .ofInstant(endInstant, fresnoZone).plusDays(1).toInstant()
                            time += if (spanish) "" else " (+1 day)"
                        }
                    }
                }
                !event.isDateOnly && event.startDate != null && event.recurrence == null &&
                    event.accuracy?.occurrenceTimes == null -> {
                    // LocalTime text cut to five characters gives "HH:mm", such as "19:30", which
                    // clock can parse.
                    time = clock(
                        event.startDate!!.atZone(fresnoZone).toLocalTime().toString().take(5),
                        spanish,
                    ) ?: ""
                    startInstant = event.startDate
                    endInstant = event.endDate
                }
                else -> time = if (spanish) "Hora no indicada" else "Time not listed"
            }
            // Relative dates only for a single confirmed day in the local zone.
            val allowRelative = dayKey != null && !yearAssumed && !multiDay &&
                timezone.isEmpty() && notice == null &&
                event.accuracy?.timeNotice == null

            return ShareCardContent(
                title = event.title.text(spanish).trim(),
                date = shownDate,
                venue = venue,
                url = Sharing.url(event, spanish, dayKey),
                spanish = spanish,
                descriptor = descriptor,
                admission = admission,
                address = address,
                locationLabel = locationLabel(address, venue, spanish),
                dateParts = dateParts,
                timeZoneLabel = timezone,
                time = time,
                recurrence = event.recurrence?.label?.text(spanish) ?: "",
                qualifiers = descriptionConditions.joinToString("\n"),
                source = DetailsText.handle(event.sourceProfile) ?: "",
                flyerURL = event.flyerURL,
                occurrenceKey = dayKey,
                confirmedStart = startInstant,
                confirmedEnd = endInstant,
                relativeAllowed = allowRelative,
            )
        }

        // Rebuilds each match from its first two groups, with spaces removed from the second.
        fun keepClocksTogether(text: String): String =
            Regex("").replace(text) { it.groupValues[1] + "" + it.groupValues[2].replace(" ", "") }

        private fun locale(spanish: Boolean) = if (spanish) Locale.forLanguageTag("") else Locale.US

        fun absoluteDate(day: LocalDate, spanish: Boolean): String {
            // Abbreviated names lose their periods.
            return day.format(DateTimeFormatter.ofPattern(
                if (spanish) "EEE d 'de' MMM yyyy" else "EEE, MMM d, yyyy",
                locale(spanish),
            )).replace(".", "")
        }

        // Formats one date field in the card's locale, removing periods the same way absoluteDate
        // does.
        private fun part(date: LocalDate, spanish: Boolean, pattern: String): String =
            date.format(DateTimeFormatter.ofPattern(pattern, locale(spanish)))
                .replace(".", "")

        // Null when there is no day key; otherwise parseLocal combines the day and the "HH:MM"
        // time.
        private fun instantOf(dateKey: String?, hhmm: String): java.time.Instant? =
            dateKey?.let {
                parseLocal(it, hhmm, null)
            }

        // "HH:MM" to a 12-hour display clock.
        fun clock(value: String, spanish: Boolean): String? {
            // Returns null unless the value is two integer fields with hour in 0..23 and minute in
            // 0..59.
            val parts = value.split(":")
            if (parts.size != 2) return null
            val hour = parts[0].toIntOrNull() ?: return null
            val minute = parts[1].toIntOrNull() ?: return null
            if (hour !in 0..23 || minute !in 0..59) return null
            // Hours 0 and 12 both display as 12, and a zero minute is omitted, so "19:00" shows
            // hour 7 alone before the period text.
            val displayHour = (hour % 12).let { if (it == 0) 12 else it }
            val period = if (spanish) {
                if (hour < 12) "" else ""
            } else {
                if (hour < 12) "" else ""
            }
            val time = if (minute == 0) "$displayHour" else "$displayHour:${"".format(minute)}"
            return "$time $period"
        }

        // Description lines that state conditions such as payment, age,
        // advance rules, weather or cancellation; whole trimmed lines, each once.
        fun conditions(description: String): String {
            // Keeps only trimmed, non-empty lines that match conditionPattern, each once, in their
            // original order.
            val lines = Regex("")
                .replace(description, "\n")
                .split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() && conditionPattern.containsMatchIn(it) }
                .distinct()
            return lines.joinToString("\n")
        }

        // Doors time or accuracy notice shown in place of a start time; null
        // when the listing names a start time.
        fun timeNotice(event: Event, spanish: Boolean): String? {
            // Doors text uses the clock form when it parses and the raw value otherwise; null when
            // the event lists no doors time.
            val doors = event.doorsTime?.let { door ->
                (if (spanish) "Puertas " else "Doors ") + (clock(door, spanish) ?: door)
            }
            // An accuracy notice wins; when it says the start is unconfirmed, the doors time is
            // shown instead, which can be null.
            event.accuracy?.timeNotice?.let { notice ->
                if (notice.english.startsWith("Start time unconfirmed")) return doors
                return notice.text(spanish)
            }
            // A review time label with any semicolon part that has digits and is not a doors part
            // counts as a real start time, so no notice is shown.
            if (event.review?.timeLabel?.english?.split(";")?.any {
                    val lower = it.trim().lowercase()
                    !lower.startsWith("doors") && lower.any(Char::isDigit)
                } == true
            ) return null
            // Doors are shown only when the event has no start time, start date, per-occurrence
            // times or recurrence.
            return if (event.startTime == null && event.startDate == null &&
                event.accuracy?.occurrenceTimes == null && event.recurrence == null
            ) {
                doors
            } else {
                null
            }
        }

        // Placeholder or link-only addresses become empty, so callers treat them as missing.
        fun displayAddress(text: String): String {
            val trimmed = text.trim()
            return if (trimmed.contains(missingAddress)) "" else trimmed
        }

        private fun word(value: String) =
            value.lowercase().trim(*charArrayOf())

        // First comma-separated part that reads as a street, with any suite or
        // unit tail removed.
        fun street(address: String): String? {
            // Empty text, text over 500 characters and anything with a placeholder or link never
            // yields a street.
            if (address.isEmpty() || address.length > 500 || address.contains(placeholder)) return null
            for ((partIndex, raw) in address.split(',', ';', '\n').withIndex()) {
                val part = raw.replace(Regex(""), " ").trim()
                if (part.isEmpty()) continue
                val leading = Regex("").find(part)
                // A part without a leading match is considered only when it is the first part.
                if (leading == null && partIndex != 0) continue
                var candidate = if (leading != null) part.substring(leading.range.last + 1) else part
                // Removes a unit tail such as "#12", "Suite 200" or "Apt 3" and everything after
                // it.
                val tail = Regex("(?i)\\s+(?:#\\s*\\S+|(?:suite|ste|unit|apt|apartment|floor|fl)\\.?\\s+.*)$")
                    .find(candidate)
                if (tail != null) candidate = candidate.substring(0, tail.range.first)
                if (candidate.contains(Regex(""))) continue
                val words = Regex("").split(candidate).filter { it.isNotEmpty() }
                if (words.size < 2) continue
                // Without a leading match, a part with any all-digit word is skipped.
                if (leading == null && words.any { w -> w.all(Char::isDigit) }) continue
                val kind = words.indices.lastOrNull { streetTypes.contains(word(words[it])) }
                // A part with no street-type word, or one only at the first word, is accepted only
                // when it has a leading match and begins with a Spanish street word such as calle
                // or avenida.
                if (kind == null || kind <= 0) {
                    if (leading != null && setOf("calle", "avenida", "", "paseo", "camino", "carretera").contains(word(words[0]))) {
                        return words.joinToString(" ")
                    }
                    continue
                }
                var cut = kind
                // A direction word right after the street type is kept with it.
                if (cut + 1 < words.size && directions.contains(word(words[cut + 1]))) cut += 1
                // The street runs through the type and any following direction; without a leading
                // match it is accepted only when that ends the part.
                if (leading != null || cut == words.size - 1) return words.subList(0, cut + 1).joinToString(" ")
            }
            return null
        }

        // Drops a lone leading or trailing direction around the street type,
        // except for county or state roads and grid-style prefixes.
        private fun headlineStreet(street: String): String {
            val parts = Regex("").split(street)
            // A street with no street-type word, or one that starts with it, is returned
            // unchanged.
            val kind = parts.indices.lastOrNull { streetTypes.contains(word(parts[it])) } ?: return street
            if (kind == 0) return street
            val prefix = parts.subList(0, kind).toMutableList()
            val rest = parts.subList(kind, parts.size).toMutableList()
            val countyRecord = prefix.size == 1 && setOf("county", "state").contains(word(prefix[0])) &&
                setOf("", "", "", "").contains(word(parts[kind]))
            // Three or more words before the type whose first two are both directions are kept
            // whole.
            val measurementOrGrid = prefix.size > 2 && directions.contains(word(prefix[0])) && directions.contains(word(prefix[1]))
            // Otherwise a leading direction is dropped from a prefix of two or more words, and a
            // direction following the type is dropped when only those two words remain.
            if (!countyRecord && !measurementOrGrid && prefix.size > 1 && directions.contains(word(prefix[0]))) prefix.removeAt(0)
            if (!countyRecord && !measurementOrGrid && rest.size == 2 && directions.contains(word(rest[1]))) rest.removeAt(1)
            return (prefix + rest).joinToString(" ")
        }

        // Street when one can be read from the address or the venue, else the
        // cleaned venue text.
        fun locationLabel(address: String, venue: String, spanish: Boolean): String {
            val prefix = if (spanish) "" else ""
            // The address is tried first; the venue is searched for a street only when it matches
            // the venue pattern, and either result is shortened by headlineStreet.
            return (street(address) ?: if (venue.contains(Regex(""))) street(venue) else null)
                ?.let { prefix + headlineStreet(it) }
                ?: venue.replace(Regex(""), " ").trim()
                    .takeIf { it.isNotEmpty() && !it.contains(placeholder) }
                    ?.let { prefix + it }
                ?: if (spanish) "Ubicación por confirmar" else "Location unconfirmed"
        }
    }
}
