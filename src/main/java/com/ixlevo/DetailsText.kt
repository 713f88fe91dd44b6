/*
 * Builds the localized strings for the event details screen, mostly by passing English and Spanish
 * literals to t, which picks one from the spanish flag. Beyond fixed labels, it formats clocks,
 * admission lines, organizer handles, translation notes and combined date and time lines. date
 * picks one label in this order: a recurrence label, an occurrence range, "Today", a single day, a
 * start-to-end range, or "Date unknown". dateTime then adds a time part taken from the accuracy
 * notice, the classified label, raw start and end times, zoned instants, or a doors notice, joined
 * with " • ".
 */
package com.ixlevo

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** English/Spanish copy for the event details screen. */
object DetailsText {
    /**
     * The English slot holds "Español", so the label names the language not currently shown:
     * Spanish mode yields "English".
     */
    fun otherLanguage(spanish: Boolean) = t(spanish, "Español", "English")
    fun done(spanish: Boolean) = t(spanish, "Done", "Listo")
    fun more(spanish: Boolean) = t(spanish, "More event actions", "Más acciones del evento")
    fun tickets(spanish: Boolean) = t(spanish, "Tickets", "Boletos")
    fun original(spanish: Boolean) = t(spanish, "View original post", "Ver publicación original")
    fun originalCaution(spanish: Boolean) = t(
        spanish,
        "Check the original post before making plans.",
        "Revisa la publicación original antes de hacer planes.",
    )
    fun save(saved: Boolean, spanish: Boolean) = if (saved) t(spanish, "Saved", "Guardado")
    else t(spanish, "Save", "Guardar")
    /**
     * Unlike save, which offers the "Save" action when unsaved, this describes the state as "Not
     * saved".
     */
    fun savedState(saved: Boolean, spanish: Boolean) = if (saved) t(spanish, "Saved", "Guardado")
    else t(spanish, "Not saved", "Sin guardar")
    /**
     * The title is appended as given, so "Jazz Night" becomes "Save: Jazz Night".
     */
    fun saveDescription(title: String, spanish: Boolean) = t(
        spanish,
        "Save: ",
        "Guardar: ",
    ) + title
    fun message(spanish: Boolean) = t(spanish, "Message", "Mensaje")
    fun messageDescription(title: String, spanish: Boolean) = t(
        spanish,
        "Message: ",
        "Mensaje: ",
    ) + title
    fun directions(spanish: Boolean) = t(spanish, "Directions", "Cómo llegar")
    fun directionsDescription(title: String, spanish: Boolean) = t(
        spanish,
        "Directions: ",
        "Cómo llegar: ",
    ) + title
    fun directionsHint(spanish: Boolean) = t(
        spanish,
        "open the event's location in a map app",
        "abrir la ubicación del evento en una app de mapas",
    )
    fun share(spanish: Boolean) = t(spanish, "Share", "Compartir")
    fun inviteTitle(spanish: Boolean) = t(spanish, "Invite a friend", "Invita a alguien")
    fun creditKicker(spanish: Boolean) = t(spanish, "DISCOVERED THROUGH", "DESCUBIERTO EN")
    fun creditBody(spanish: Boolean) = t(
        spanish,
        "Visit Valley Echoes for more information and more Fresno events.",
        "Visita Valley Echoes para obtener más información y descubrir más eventos de Fresno.",
    )
    fun creditButton(spanish: Boolean) = t(spanish, "Go to Valley Echoes", "Ir a Valley Echoes")
    fun creditHint(spanish: Boolean) = t(
        spanish,
        "open the original newsletter issue",
        "abrir la edición original del boletín",
    )
    fun flyerLoading(spanish: Boolean) = t(
        spanish,
        "Loading source photo",
        "Cargando foto de la fuente",
    )

    fun flyerFailed(spanish: Boolean) = t(
        spanish,
        "View organizer flyer",
        "Ver volante del organizador",
    )

    fun flyerDescription(spanish: Boolean) = t(
        spanish,
        "Source photo; details are available in the event text",
        "Foto de la fuente; los detalles están en el texto del evento",
    )

    fun moreDetails(spanish: Boolean) = t(
        spanish,
        "Tap here for more details",
        "Toca aquí para más detalles",
    )

    fun expanded(open: Boolean, spanish: Boolean) = if (open) t(spanish, "Expanded", "Expandido")
    else t(spanish, "Collapsed", "Contraído")

    fun doors(clock: String, spanish: Boolean) = t(spanish, "Doors: ", "Puertas: ") + clock
    /**
     * Null when the event has no doors time; otherwise the raw value goes through iosClock, so
     * "19:30" gives "Doors: 7:30 PM".
     */
    fun doorsLine(event: Event, spanish: Boolean): String? = event.doorsTime?.let {
        doors(iosClock(it), spanish)
    }

    /**
     * A note appears only when exactly one source language is listed and it differs from the
     * display language: ["en"] in Spanish mode gives "Traducido del inglés", while null, empty or
     * ["en", "es"] give null through singleOrNull.
     */
    fun translation(sourceLanguages: List<String>?, spanish: Boolean): String? =
        when (sourceLanguages?.singleOrNull()) {
            "en" if spanish -> "Traducido del inglés"
            "es" if !spanish -> "Translated from Spanish"
            else -> null
        }

    fun translation(event: Event, spanish: Boolean): String? =
        translation(event.review?.sourceLanguages, spanish)

    /**
     * Organizer handle with a leading @; null when the profile is blank (ignoring whitespace and @)
     * or names the app's own account, compared case-insensitively.
     */
    fun handle(sourceProfile: String?): String? {
        // Both ends are stripped of whitespace and @ only for the blank and own-account checks: "
        // @FultonGrid " reduces to "fultongrid" and yields null.
        val body = sourceProfile?.trim { it.isWhitespace() || it == '@' }?.lowercase() ?: return null
        if (body.isEmpty() || body == "fultongrid") return null
        // The returned handle keeps its original casing and inner characters, with only whitespace
        // trimmed, so "Taco_Fest" becomes "@Taco_Fest".
        val trimmed = sourceProfile.trim()
        return if (trimmed.isEmpty()) null else if (trimmed.startsWith("@")) trimmed else "@$trimmed"
    }

    enum class AdmissionGlyph { Ticket, Heart }
    data class AdmissionLine(val text: String, val glyph: AdmissionGlyph)
    /**
     * Any kind string other than the three matched ones falls to "Admission not listed". A paid
     * event shows "Paid" when there is no admission or admissionText gives no amount.
     */
    fun admission(admission: Admission?, spanish: Boolean): AdmissionLine = when (Sharing.displayKind(admission)) {
        "conditionalFree" -> AdmissionLine(t(spanish, "Free with conditions", "Gratis con condiciones"), AdmissionGlyph.Heart)
        "free" -> AdmissionLine(t(spanish, "Free event", "Evento gratuito"), AdmissionGlyph.Heart)
        "paid" -> {
            val amount = admission?.let { Sharing.admissionText(it, spanish, forShare = false) }
            AdmissionLine(amount?.let { t(spanish, "Cover charge — ", "Entrada — ") + it }
                ?: t(spanish, "Paid", "Con costo"), AdmissionGlyph.Ticket)
        }
        else -> AdmissionLine(t(spanish, "Admission not listed", "Entrada no indicada"), AdmissionGlyph.Ticket)
    }

    /**
     * Returns null for keys the validator rejects, so LocalDate.parse is only reached for keys it
     * accepts.
     */
    private fun calendarDate(key: String): LocalDate? =
        if (ManagedFeedDecoder.isCalendarDate(key)) LocalDate.parse(key) else null
    private val weekdaysEn = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val weekdaysEs = listOf("Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado")

    /** Weekday name followed by month-day; Sunday (ISO value 7) maps to index 0. */
    fun dayLabel(date: LocalDate, spanish: Boolean): String {
        val index = date.dayOfWeek.value % 7
        val names = if (spanish) weekdaysEs else weekdaysEn
        // Month and day are unpadded numbers, so month 3, day 5 gives "3-5".
        return "${names[index]} ${date.monthValue}-${date.dayOfMonth}"
    }

    /** Renders an "HH:mm" time as a 12-hour US clock; any other input is returned unchanged. */
    fun iosClock(value: String): String {
        val parts = value.split(":")
        if (parts.size != 2) return value
        val hour = parts[0].toIntOrNull() ?: return value
        val minute = parts[1].toIntOrNull() ?: return value
        if (hour !in 0..23 || minute !in 0..59) return value
        // Midnight and noon map to 12: "00:05" gives "12:05 AM", "12:00" gives "12:00 PM" and
        // "13:07" gives "1:07 PM". Locale.US keeps the digits ASCII.
        val hour12 = hour % 12
        val displayHour = if (hour12 == 0) 12 else hour12
        return "%d:%02d %s".format(Locale.US, displayHour, minute, if (hour < 12) "AM" else "PM")
    }

    /**
     * The instant is converted to fresnoZone before formatting, so the clock shows that zone's
     * wall time whatever the device zone is. Spanish uses es-MX locale data for the AM/PM marker.
     */
    fun localeClock(instant: Instant, spanish: Boolean): String {
        return instant.atZone(fresnoZone).format(
            DateTimeFormatter.ofPattern("h:mm a", if (spanish) Locale.forLanguageTag("es-MX") else Locale.US),
        )
    }

    /**
     * Converts "HH:mm" to a minute of the day, so "19:30" gives 1170. A null time gives a null
     * parts list, whose size check fails, so it returns null like malformed or out-of-range input.
     */
    private fun minutes(time: String?): Int? {
        val parts = time?.split(":")
        if (parts?.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        return if (hour in 0..23 && minute in 0..59) hour * 60 + minute else null
    }

    /**
     * Reads the English label whatever the display language. "Doors 6pm; Show 7pm" counts as a
     * program time, while "Doors 6pm" alone does not.
     */
    private fun timeLabelNamesAProgramTime(event: Event): Boolean =
        event.review?.timeLabel?.english.orEmpty().split(";").any { part ->
            val trimmed = part.trim()
            val normalized = trimmed.lowercase()
            // Parts that only give the doors time don't count as a program time.
            !normalized.startsWith("doors") && normalized.any(Char::isDigit)
        }

    private fun doorsNotice(doors: String, spanish: Boolean): String {
        val prefix = t(spanish, "Doors ", "Puertas ")
        val minuteOfDay = minutes(doors)
        // Falls back to iosClock when doors is not a valid "HH:mm", and iosClock returns such
        // input unchanged.
        val clock = minuteOfDay?.let { TimeText.clock(it, spanish) } ?: iosClock(doors)
        return prefix + clock
    }

    /**
     * An explicit accuracy notice takes precedence over everything else. Without one, a doors
     * notice appears only when nothing else gives a program time.
     */
    fun timeNotice(event: Event, spanish: Boolean): String? {
        event.accuracy?.timeNotice?.let {
            // The prefix is matched on the English text even in Spanish mode. That notice is
            // replaced by the doors notice, or by null when there is no doors time.
            if (it.english.startsWith("Start time unconfirmed")) {
                return event.doorsTime?.let { doors -> doorsNotice(doors, spanish) }
            }
            return it.text(spanish)
        }
        val doors = event.doorsTime ?: return null
        val hasProgramTime = event.startTime != null || event.startDate != null ||
            event.accuracy?.occurrenceTimes != null || event.recurrence != null ||
            timeLabelNamesAProgramTime(event)
        return if (hasProgramTime) null else doorsNotice(doors, spanish)
    }

    fun date(event: Event, spanish: Boolean, now: Instant): String {
        // A recurrence label takes precedence over any computed date.
        event.recurrence?.let { return it.label.text(spanish) }
        val occurrence = event.occurrenceDateKey(now)
        val day = occurrence?.let(::calendarDate)
        if (occurrence != null && day != null) {
            val end = event.occurrenceEndDateKey(now)
            val endDay = end?.let(::calendarDate)
            // Events that end overnight skip the range, so they show only their starting day.
            if (end != null && end != occurrence && !event.endsOvernight() && endDay != null) {
                return "${dayLabel(day, spanish)} – ${dayLabel(endDay, spanish)}"
            }
            val resolvedEnd = event.endDate
            // The stored end date is used only when the source year is known, because its calendar
            // day depends on that year.
            if (resolvedEnd != null && !event.hasUnknownSourceYear && !event.endsOvernight() && fresnoDateKey(resolvedEnd) != occurrence) {
                return "${dayLabel(day, spanish)} – ${dayLabel(LocalDate.parse(fresnoDateKey(resolvedEnd)), spanish)}"
            }
            // "Today" appears only for a single-day occurrence whose key equals today's Fresno
            // date key.
            return if (occurrence == fresnoDateKey(now)) t(spanish, "Today", "Hoy") else dayLabel(day, spanish)
        }
        val resolved = event.startDate ?: return t(spanish, "Date unknown", "Fecha desconocida")
        val start = dayLabel(LocalDate.parse(fresnoDateKey(resolved)), spanish)
        // A range appears only when the end falls on a different Fresno day from the start.
        return event.endDate?.takeIf { fresnoDateKey(it) != fresnoDateKey(resolved) }
            ?.let { "$start – ${dayLabel(LocalDate.parse(fresnoDateKey(it)), spanish)}" } ?: start
    }

    fun dateTime(event: Event, spanish: Boolean, now: Instant): String {
        val date = date(event, spanish, now)
        // timeNotice may return null here, and listOfNotNull then leaves the date alone.
        event.accuracy?.timeNotice?.let { return listOfNotNull(date, timeNotice(event, spanish)).joinToString(" • ") }
        val classified = event.review?.timeLabel?.text(spanish)
        if (!classified.isNullOrEmpty()) {
            // If the schedule text comes out empty, only the date is shown.
            val text = EventDisplayText.schedule(classified)
            return if (text.isEmpty()) date else "$date • $text"
        }
        // Tries the raw start time first, then the start instant, then the doors notice. An end is
        // appended only to a start of the same kind, so "19:00" and "21:30" give "7:00 PM–9:30
        // PM".
        val time = event.startTime?.let { start ->
            iosClock(start) + (event.endTime?.let { "–${iosClock(it)}" } ?: "")
        } ?: event.startDate?.let { start ->
            localeClock(start, spanish) +
                (event.endDate?.let { "–${localeClock(it, spanish)}" } ?: "")
        } ?: timeNotice(event, spanish)
        return if (time == null) date else "$date • $time"
    }

    /**
     * The English text comes first in every call, so swapping the two arguments would flip the
     * language shown.
     */
    fun t(spanish: Boolean, en: String, es: String) = if (spanish) es else en
}
