package com.ixlevo

/**
 * Time-of-day formatters over minutes since local midnight, as plain 12-hour clock words.
 */
object TimeText {
    /**
     * Kotlin's % keeps the sign of the dividend, so the second +1440 folds negatives into 0..1439:
     * -30 becomes 1410 (11:30 PM) and 1500 becomes 60.
     */
    private fun wall(minute: Int): Int = ((minute % 1440) + 1440) % 1440

    // "9 AM" at the hour, "9:05 AM" off it — never a zero-padded hour.
    fun clock(minute: Int, spanish: Boolean = false): String {
        val m = wall(minute)
        val hour = m / 60
        // Hours 0 and 12 both show as 12, so midnight is "12 AM" and noon "12 PM".
        val hour12 = (hour % 12).let { if (it == 0) 12 else it }
        // The meridiem is taken from the 24-hour value before folding: minute 720 gives "12 PM",
        // not "12 AM".
        val suffix = if (spanish) (if (hour < 12) "a. m." else "p. m.") else if (hour < 12) "AM" else "PM"
        return if (m % 60 == 0) "$hour12 $suffix" else "$hour12:${(m % 60).toString().padStart(2, '0')} $suffix"
    }

    // Always two-digit minutes, no meridiem: "9:05".
    fun compactClock(minute: Int): String {
        val m = wall(minute)
        val hour = (m / 60) % 12
        return "${if (hour == 0) 12 else hour}:${(m % 60).toString().padStart(2, '0')}"
    }

    // "2 h 15" — minutes-only durations.
    fun duration(minutes: Int): String {
        // Negative durations are clamped to zero and read "0 min".
        val m = maxOf(minutes, 0)
        val h = m / 60
        val rest = m % 60
        return when {
            h == 0 -> "$rest min"
            rest == 0 -> "$h h"
            else -> "$h h $rest"
        }
    }

    // "IN 2 HR 15 MIN" / "EN 2 H 15 MIN" — the countdown chip, in capitals in both languages.
    fun countdown(minutes: Int, spanish: Boolean = false): String {
        // The floor of 1 keeps the chip from reading a bare "IN ": 0 or -5 gives "IN 1 MIN".
        val m = maxOf(minutes, 1)
        val h = m / 60
        val rest = m % 60
        // Zero parts are dropped, so 60 gives "IN 1 HR" and 15 gives "IN 15 MIN".
        val hours = if (h > 0) "$h ${pick(spanish, "HR", "H")}" else null
        val mins = if (rest > 0) "$rest MIN" else null
        return pick(spanish, "IN ", "EN ") + listOfNotNull(hours, mins).joinToString(" ")
    }

    // Spoken countdown for screen readers ("in 1 hour 5 minutes") — plain words, singular/plural.
    fun spokenCountdown(minutes: Int, spanish: Boolean = false): String {
        val m = maxOf(minutes, 1)
        val h = m / 60
        val rest = m % 60

        // Plurals are the word plus "s"; only a count of exactly 1 stays singular.
        fun unit(count: Int, english: String, spanishWord: String): String =
            "$count ${pick(spanish, if (count == 1) english else "${english}s", if (count == 1) spanishWord else "${spanishWord}s")}"

        val parts = listOfNotNull(
            if (h > 0) unit(h, "hour", "hora") else null,
            if (rest > 0) unit(rest, "minute", "minuto") else null,
        )
        return pick(spanish, "in ", "en ") + parts.joinToString(" ")
    }

    // "1 event" / "7 events"; "1 evento" / "10 eventos". Singular is exactly count == 1.
    fun eventCount(count: Int, spanish: Boolean = false): String =
        pick(spanish, if (count == 1) "1 event" else "$count events", if (count == 1) "1 evento" else "$count eventos")

    // The Spanish article for the hour — "la una", "las nueve" — agreeing with the hour only.
    fun article(minute: Int): String = if ((wall(minute) / 60) % 12 == 1) "la" else "las"

    // Spanish prepositional time, bare: "a las 9:30 p. m.", "a la 1 a. m.".
    // English stays clock-only ("9:05 PM").
    fun at(minute: Int, spanish: Boolean = false): String =
        if (!spanish) clock(minute) else "a ${article(minute)} ${clock(minute, true)}"

    // "till 10 PM", or with a day label "till Sunday at 10 PM"; Spanish "hasta las …" /
    // "hasta el <day> a las …". The phrase is bare; callers add their own joiners.
    fun till(end: Int, day: String? = null, spanish: Boolean = false): String =
        if (!spanish) {
            "till ${if (day != null) "$day at " else ""}${clock(end)}"
        } else if (day == null) {
            "hasta ${article(end)} ${clock(end, true)}"
        } else {
            "hasta el $day ${at(end, true)}"
        }

    // "from <label>" / "desde el <label>"; a slot without a start label began on an earlier day.
    fun from(slot: ListingSlot, spanish: Boolean = false): String {
        // A null start label is read as the slot having begun on an earlier day.
        val label = slot.beganLabel
            ?: return pick(spanish, "from an earlier day", "desde un día anterior")
        return pick(spanish, "from $label", "desde el $label")
    }

    // The carried-slot label: the start, then, when the slot has an end, " · " and the end.
    fun carried(slot: ListingSlot, spanish: Boolean = false): String {
        // With no end, the label is only the "from" phrase, with no separator.
        val end = slot.end ?: return from(slot, spanish)
        return "${from(slot, spanish)} · ${till(end, slot.endDayLabel, spanish)}"
    }

    // Joins each meridiem to the number before it with non-breaking spaces, so a wrapped
    // time never leaves the meridiem alone on its own line.
    fun keptWhole(words: String): String {
        var result = words
        for (suffix in listOf("AM", "PM", "a. m.", "p. m.")) {
            // The space inside the Spanish meridiem becomes non-breaking too: "9:30 p. m." keeps
            // "p. m." whole.
            result = result.replace(" $suffix", "\u00A0${suffix.replace(" ", "\u00A0")}")
        }
        return result
    }

    // Label for revealing ended events.
    fun showEnded(count: Int, spanish: Boolean = false): String = pick(
        spanish,
        "Show $count ended",
        if (count == 1) "Mostrar 1 terminado" else "Mostrar $count terminados",
    )

    // Chooses the text for the current language.
    fun pick(spanish: Boolean, english: String, spanishText: String): String =
        if (spanish) spanishText else english
}
