package com.ixlevo

import java.time.Instant
import java.time.LocalDate

/**
 * Texts of the Saved screen, in English and Spanish.
 */
object SavedListText {
    fun title(spanish: Boolean) = t(spanish, "Saved", "Guardados")
    fun line(spanish: Boolean) =
        t(
            spanish,
            "Kept on this phone, with no account and no sync.",
            "Se queda en este teléfono, sin cuenta ni sincronización.",
        )

    fun noUpcoming(spanish: Boolean) =
        t(
            spanish,
            "No upcoming saved events. Tap Save on an event and it shows up here.",
            "No hay eventos guardados próximos. Toca Guardar en un evento y aparecerá aquí.",
        )

    /**
     * n is shown as given with no singular form, so 1 reads "Past · 1".
     */
    fun past(
        n: Int,
        spanish: Boolean,
    ) = t(spanish, "Past · $n", "Pasados · $n")

    fun expanded(spanish: Boolean) = t(spanish, "Expanded", "Expandido")

    fun collapsed(spanish: Boolean) = t(spanish, "Collapsed", "Contraído")

    /**
     * The leading space is there because this suffix is appended to another text.
     */
    fun pastSuffix(spanish: Boolean) = t(spanish, " • past", " • pasado")

    /**
     * Only n == 1 takes the singular form; 0 and any other count read as plural, e.g. "0 saved
     * events are temporarily unavailable."
     */
    fun unavailable(
        n: Int,
        spanish: Boolean,
    ) = if (n == 1) {
        t(spanish, "1 saved event is temporarily unavailable.", "1 evento guardado no está disponible por ahora.")
    } else {
        t(
            spanish,
            "$n saved events are temporarily unavailable.",
            "$n eventos guardados no están disponibles por ahora.",
        )
    }

    /**
     * Same count rule as unavailable: exactly 1 is singular, anything else plural.
     */
    fun withdrawn(
        n: Int,
        spanish: Boolean,
    ) = if (n == 1) {
        t(spanish, "1 saved event is no longer listed.", "1 evento guardado ya no está publicado.")
    } else {
        t(spanish, "$n saved events are no longer listed.", "$n eventos guardados ya no están publicados.")
    }

    /** Singular or plural label for removing the listed events. */
    fun removeThem(
        n: Int,
        spanish: Boolean,
    ) = if (n == 1) {
        t(spanish, "Remove it", "Quitarlo")
    } else {
        t(spanish, "Remove them", "Quitarlos")
    }

    /**
     * Same count rule: 1 is singular, any other n is plural.
     */
    fun notOffline(
        n: Int,
        spanish: Boolean,
    ) = if (n == 1) {
        t(spanish, "1 saved event isn't in this offline data.", "1 evento guardado no está en estos datos sin conexión.")
    } else {
        t(
            spanish,
            "$n saved events aren't in this offline data.",
            "$n eventos guardados no están en estos datos sin conexión.",
        )
    }

    fun legacyTitle(spanish: Boolean) = t(spanish, "Saved event", "Evento guardado")

    /** A row's state in words; unknown states read as unavailable. */
    fun state(
        state: String,
        spanish: Boolean,
    ): String =
        when (state) {
            "upcoming" -> t(spanish, "Upcoming", "Próximo")
            "muted" -> t(spanish, "Muted", "Silenciado")
            "hidden" -> t(spanish, "Hidden", "Oculto")
            "past" -> t(spanish, "Past", "Pasado")
            "onNow" -> t(spanish, "On now", "En curso")
            else -> t(spanish, "Listing unavailable", "Evento no disponible")
        }

    fun unavailableNote(spanish: Boolean) =
        t(
            spanish,
            "Listing unavailable. It may have ended, moved or been taken down. It stays here until you remove it.",
            "Evento no disponible. Puede que haya terminado, cambiado o que lo hayan quitado. Se queda aquí hasta que lo quites.",
        )

    /**
     * Every text here goes through this: Spanish when the flag is set, English otherwise.
     */
    private fun t(
        spanish: Boolean,
        en: String,
        es: String,
    ) = if (spanish) es else en
}

/**
 * Partition saved IDs into dated upcoming rows plus past and unmatched fallbacks.
 * Matching events sort by date, then start time, then saved order; events with no upcoming
 * date fall back to their latest past occurrence. Unmatched IDs are split into unavailable
 * (dropped from the feed) and withdrawn (no longer listed) instead of vanishing.
 */
fun savedLists(feed: ManagedFeed, ids: List<String>, now: Instant): SavedLists {
    val today = fresnoToday(now)
    val byID = feed.events.associateBy { it.id }
    val matched = ids.mapNotNull { byID[it] }
    val present = matched.map { it.id }.toSet()
    val unmatchedIDs = ids.filter { it !in present }
    // A repeated ID keeps its last position, because associate lets later entries overwrite
    // earlier ones.
    val order = ids.withIndex().associate { it.value to it.index }

    val upcoming = mutableListOf<SavedUpcoming>()
    val undated = mutableListOf<Event>()
    for (event in matched) {
        val day = event.nextMatchingDay(today, 366, now)
        if (day != null) upcoming += SavedUpcoming(event, day) else undated += event
    }
    upcoming.sortWith(
        compareBy<SavedUpcoming> { it.day }
            .thenBy { it.event.startClock(it.day) ?: "99:99" }
            .thenBy { order[it.event.id] ?: Int.MAX_VALUE }
    )
    // No-longer-matching: label with the date of the most recent occurrence, falling back
    // to the stored calendar date.
    fun pastDay(event: Event) = event.occurrenceDateKey(now) ?: event.calendarDateKey.orEmpty()
    undated.sortWith(
        compareByDescending<Event> { pastDay(it) }
            .thenByDescending { it.startClock(pastDay(it)) ?: "" }
    )
    return SavedLists(
        upcoming = upcoming,
        past = undated,
        unavailable = unmatchedIDs.filter { it in feed.droppedIDs },
        withdrawn = unmatchedIDs.filter { it !in feed.droppedIDs },
    )
}

// MARK: - Occurrence-aware store path

/**
 * Occurrence-aware saved lists:
 * each entry resolves to an event by its event id, then its record IDs, then its identities;
 * dated entries pin to the occurrence day they were saved for, generic saves use the next
 * matching day or, failing that, their last occurrence.
 * Occurrences that have not begun (or are still running) are upcoming; only ended ones are past.
 * Unmatched IDs split into unavailable (dropped from the feed) vs withdrawn (no longer listed).
 */
fun savedEntryLists(feed: ManagedFeed, saved: SavedEvents, now: Instant): SavedLists {
    val today = fresnoToday(now)
    val todayKey = today.toString()
    val byID = feed.events.associateBy { it.id }
    val byRecord = HashMap<String, Event>()
    val byIdentity = HashMap<String, Event>()
    for (event in feed.events) {
        val (keys, recordIDs) = SavedEvents.savedIdentity(event, feed)
        // When feed events share a record ID or identity, the earliest event in feed order keeps
        // it.
        for (rid in recordIDs) byRecord.putIfAbsent(rid, event)
        for (key in keys) byIdentity.putIfAbsent(key, event)
    }
    val upcoming = mutableListOf<SavedUpcoming>()
    val past = mutableListOf<SavedUpcoming>()
    val unavailable = mutableListOf<String>()
    val withdrawn = mutableListOf<String>()
    for ((order, entry) in saved.entries.withIndex()) {
        val day = entry.day
        // Candidates are tried as the event ID, then record IDs, then identities. Sorting keeps
        // the pick stable whatever order the sets hold.
        val candidates = listOfNotNull(byID[entry.eventID]) +
            entry.recordIDs.sorted().mapNotNull { byRecord[it] } +
            entry.identities.sorted().mapNotNull { byIdentity[it] }
        // A dated save with no stored day never matches, so it is reported as unavailable or
        // withdrawn.
        val event = candidates.firstOrNull { !entry.dateScoped || (day != null && it.matchesDay(day, now)) }
        if (event == null) {
            // Only the stored event ID decides between unavailable and withdrawn; record IDs and
            // identities are not checked.
            if (entry.eventID in feed.droppedIDs) unavailable += entry.id else withdrawn += entry.id
            continue
        }
        if (entry.dateScoped && day != null) {
            val row = SavedUpcoming(event, day, entry.id, true, order)
            if (savedOccurrenceAhead(event, day, todayKey, now)) upcoming += row else past += row
            continue
        }
        val next = event.nextMatchingDay(today, 366, now)
        if (next != null) {
            upcoming += SavedUpcoming(event, next, entry.id, false, order)
        } else {
            val lastAll =
                event.occurrenceDateKey(now) ?: event.calendarDateKey ?: day.orEmpty()
            past += SavedUpcoming(event, lastAll, entry.id, false, order)
        }
    }
    upcoming.sortWith(
        compareBy<SavedUpcoming> { it.day }.thenBy { it.event.startClock(it.day) ?: "99:99" }.thenBy { it.order },
    )
    past.sortWith(
        compareByDescending<SavedUpcoming> { it.day }.thenByDescending { it.event.startClock(it.day) ?: "" },
    )
    return SavedLists(
        upcoming = upcoming,
        past = past.map { it.event },
        unavailable = unavailable,
        withdrawn = withdrawn,
        pastRows = past,
    )
}

// True when this dated occurrence hasn't ended yet (future day, later today, or still
// running). False for occurrences that already began AND ended — including same-day ones.
// An end at or before the start is taken as the next day; no explicit end time today
// → optimistic 2h fallback from its start.
fun savedOccurrenceAhead(e: Event, day: String, todayKey: String, now: Instant): Boolean {
    // ISO yyyy-MM-dd keys compare chronologically as strings.
    if (day > todayKey) return true
    val end = e.listedEndTime(day)?.let { parseLocal(day, it, e.sourceTimezone) }
    val start = e.listedStartTime(day)?.let { parseLocal(day, it, e.sourceTimezone) }
    val endInstant = end?.let { en ->
        if (start != null && !en.isAfter(start)) en.atZone(fresnoZone).plusDays(1).toInstant() else en
    }
    return if (day == todayKey) {
        when {
            start == null -> true
            start > now -> true
            endInstant != null -> endInstant > now
            else -> start.plusSeconds(2 * 3600L) > now
        }
    } else {
        // An earlier day counts only while an overnight occurrence is still running. For example,
        // yesterday's 22:00–02:00 is still ahead at 01:00 today.
        endInstant != null && endInstant > now && start != null && start <= now
    }
}

// Group rows into per-day buckets, keeping first-seen order. Days before today are
// clamped to today, so past days land in the "Today" group and future days keep their
// own calendar date.
fun <T> savedDayGroups(
    rows: List<T>,
    today: LocalDate,
    spanish: Boolean,
    day: (T) -> String,
): List<SavedDayGroup<T>> {
    val todayKey = today.toString()
    val byDay = LinkedHashMap<String, MutableList<T>>()
    for (row in rows) {
        // Clamping is a string max, which is valid for ISO day keys.
        val key = maxOf(day(row), todayKey)
        byDay.getOrPut(key) { mutableListOf() }.add(row)
    }
    return byDay.map { (key, dated) ->
        val date = LocalDate.parse(key)
        SavedDayGroup(key, SavedDates.browsingDayLabel(date, today, spanish), dated)
    }
}
