package com.ixlevo

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * English/Spanish copy for the plan screen.
 */
internal object PlanText {
    /** A time span with an en dash. */
    fun span(from: Int, to: Int, spanish: Boolean): String =
        TimeText.clock(from, spanish) + "–" + TimeText.clock(to, spanish)

    /** "ended …" with the end time. */
    fun ended(end: Int, spanish: Boolean): String =
        t(spanish, "ended ", "terminó ") + TimeText.at(end, spanish)

    /** Shown text for a gap where nothing is listed. */
    fun gapShown(from: Int, to: Int, spanish: Boolean): String = t(
        spanish,
        "nothing listed " + span(from, to, false),
        "nada publicado de " + TimeText.clock(from, true) + " a " + TimeText.clock(to, true),
    )

    /** Spoken form of the same gap. */
    fun gapSpoken(from: Int, to: Int, spanish: Boolean): String = t(
        spanish,
        "Nothing listed from ${TimeText.clock(from)} to ${TimeText.clock(to)}",
        "Nada publicado desde ${TimeText.article(from)} ${TimeText.clock(from, true)}" +
            " hasta ${TimeText.article(to)} ${TimeText.clock(to, true)}",
    )

    /** The line's label, painted next to the line. */
    fun now(spanish: Boolean): String = t(spanish, "Now", "Ahora")

    /** The line's spoken form. */
    fun nowSpoken(minute: Int, spanish: Boolean): String =
        t(spanish, "Now, ", "Ahora, ") + TimeText.clock(minute, spanish)

    /** "Show" / "Show less" for the strip button. */
    fun stripAct(expanded: Boolean, spanish: Boolean): String =
        if (expanded) showLess(spanish) else t(spanish, "Show", "Mostrar")

    /**
     * Also the expanded label of [stripAct].
     */
    fun showLess(spanish: Boolean): String = t(spanish, "Show less", "Mostrar menos")

    /** What the strip button does, spoken. */
    fun stripHint(expanded: Boolean, spanish: Boolean): String = if (expanded) {
        t(spanish, "Hides them again", "Los oculta de nuevo")
    } else {
        t(spanish, "Lists them right below, each with its own times",
            "Los muestra justo debajo, cada uno con su horario")
    }

    /** Band pill for events continuing from an earlier day, with their count. */
    fun bandContinuing(count: Int, spanish: Boolean): String =
        t(spanish, "Continuing from an earlier day · ", "Desde un día anterior · ") + count

    /** Band pill for events without a listed time, with their count. */
    fun bandNoTime(count: Int, spanish: Boolean): String =
        t(spanish, "No time listed · ", "Hora no indicada · ") + count

    /** The overflow pill ("+2 more"). */
    fun bandMore(count: Int, spanish: Boolean): String =
        t(spanish, "+" + count + " more", "+" + count + " más")

    /** Spoken twin of [bandMore]: what choosing it does. */
    fun bandMoreSpoken(count: Int, continuing: Boolean, spanish: Boolean): String =
        if (continuing) {
            t(spanish, "Show $count more from an earlier day", "Mostrar $count más desde un día anterior")
        } else {
            t(spanish, "Show $count more without a time", "Mostrar $count más sin hora indicada")
        }

    /** The footer line for tonight. */
    fun footerTonight(spanish: Boolean): String =
        t(spanish, "That\u2019s everything listed for tonight.", "Es todo lo publicado para esta noche.")

    /**
     * The Spanish form puts "el" before the name, matching the lowercase names from [dayName].
     */
    fun footerDay(dayName: String, spanish: Boolean): String = t(
        spanish,
        "That\u2019s everything listed for $dayName.",
        "Es todo lo publicado para el $dayName.",
    )

    /** The day key rendered as its weekday name ("Friday"/"viernes"); the key itself if it doesn't parse. */
    fun dayName(dayKey: String, spanish: Boolean): String {
        // A key that LocalDate.parse rejects (anything but ISO yyyy-MM-dd) falls back to the key
        // itself.
        val name = runCatching {
            val locale = if (spanish) Locale.forLanguageTag("es-US") else Locale.US
            LocalDate.parse(dayKey).format(DateTimeFormatter.ofPattern("EEEE", locale))
        }.getOrDefault(dayKey)
        // Spanish names are lowercased so they read "el viernes" after "el". An unparsed key is
        // lowercased too.
        return name.let { if (spanish) it.lowercase(Locale.forLanguageTag("es-US")) else it }
    }

    fun timeNotListed(spanish: Boolean): String = t(spanish, "time not listed", "hora no indicada")

    fun saved(spanish: Boolean): String = t(spanish, "saved", "guardado")

    /** "Doors …" with the door time as a clock when it parses, else as displayed. */
    private fun timeNoticeDoors(spanish: Boolean, doorsTime: String): String {
        // A door time that ListingSlot.minutes can't read is still shown, through displayClock.
        val clock = ListingSlot.minutes(doorsTime)
            ?.let { TimeText.clock(it, spanish) }
            ?: displayClock(doorsTime, spanish)
        return t(spanish, "Doors ", "Puertas ") + clock
    }

    /** The time caution for an event: its authored notice, or the door time when no start time is known. */
    fun timeNotice(event: Event, spanish: Boolean): String? {
        val accuracy = event.accuracy
        // An authored notice wins. One starting "Start time unconfirmed" is replaced by the door
        // time, and with no door time the result is null rather than falling through.
        accuracy?.timeNotice?.let { notice ->
            if (!notice.english.startsWith("Start time unconfirmed")) return notice.text(spanish)
            return event.doorsTime?.let { timeNoticeDoors(spanish, it) }
        }
        // A review time row with a digit that isn't a doors row counts as a stated time.
        val stated = event.review?.timeLabel?.english?.split(";").orEmpty()
            .any { row ->
                val lower = row.trim().lowercase()
                // A row counts only if it has a digit and doesn't start with "doors". So "Doors
                // 8pm" alone is not a stated time, but "Show 9pm; Doors 8pm" is.
                lower.any(Char::isDigit) && !lower.startsWith("doors")
            }
        val calendarFactless = event.startTime == null && event.startDate == null
        // The door time is shown only when nothing else gives a time: no occurrence times, no
        // recurrence, no stated row, and neither start time nor start date.
        if (accuracy?.occurrenceTimes == null && event.recurrence == null && !stated && calendarFactless) {
            event.doorsTime?.let { return timeNoticeDoors(spanish, it) }
        }
        return null
    }

    /**
     * Both strings are built before one is picked.
     */
    private fun t(spanish: Boolean, en: String, es: String) = if (spanish) es else en
}
