/*
 * Returns the fixed English or Spanish strings for event rows, search and empty states. Most
 * functions choose between two literals on the spanish flag. The date functions format a LocalDate
 * with a java.time pattern in a chosen locale. ended, now and nowSpoken add a clock string from
 * TimeText. The object's only state is three fixed locales, so calls can come in any order.
 */
package com.ixlevo

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Empty-state and accessibility copy for event rows, in English or Spanish.
 * [spanish] is the already-resolved language choice of the screen. */
object EventRowsText {

    /**
     * Spanish dates in footerDay and dayHeader use ES_US, while nextDay's short labels use ES_MX.
     */
    private val US: Locale = Locale.US
    private val ES_US: Locale = Locale.forLanguageTag("es-US")
    private val ES_MX: Locale = Locale.forLanguageTag("es-MX")

    fun emptyTitle(spanish: Boolean) = if (spanish) "Nada coincide con estos filtros"
        else "Nothing matches these filters"

    fun emptyMessage(spanish: Boolean) = if (spanish)
        "Prueba otro día o categoría, o explora todos los próximos eventos."
        else "Try another day or category, or browse all upcoming events."

    fun backToToday(spanish: Boolean) = if (spanish) "Volver a hoy" else "Back to today"

    fun clearCategory(spanish: Boolean) = if (spanish) "Borrar filtros de categoría"
        else "Clear category filters"

    fun footerTonight(spanish: Boolean) = if (spanish) "Es todo lo publicado para esta noche."
        else "That’s everything listed for tonight."

    fun footerDay(day: LocalDate, spanish: Boolean): String {
        val locale = if (spanish) ES_US else US
        // "EEEE" is the full weekday name, so a Friday gives "That’s everything listed for
        // Friday." in English.
        val name = day.format(DateTimeFormatter.ofPattern("EEEE", locale))
        return if (spanish) "Es todo lo publicado para el $name."
        else "That’s everything listed for $name."
    }

    fun footerPast(spanish: Boolean) = if (spanish) "Es todo lo que se publicó."
        else "That’s everything that was listed."

    fun continuing(spanish: Boolean) = if (spanish) "Desde un día anterior"
        else "Continuing from an earlier day"

    fun noTime(spanish: Boolean) = if (spanish) "Sin hora" else "No time"

    /**
     * The count is not pluralized: atOnce(3, false) gives "3 at once".
     */
    fun atOnce(count: Int, spanish: Boolean) =
        if (spanish) "$count a la vez" else "$count at once"

    /**
     * The minute goes to TimeText.at unchanged; only the leading word is chosen here.
     */
    fun ended(minute: Int, spanish: Boolean) =
        (if (spanish) "terminó " else "ended ") + TimeText.at(minute, spanish)

    fun ledgerNote(spanish: Boolean) =
        if (spanish) "Descubre el próximo evento de este organizador"
        else "Find out the next event from this organizer"

    /**
     * The count is added by string concatenation, so ledgerContinuing(2, false) gives "Continuing
     * from an earlier day · 2".
     */
    fun ledgerContinuing(count: Int, spanish: Boolean) =
        (if (spanish) "Desde un día anterior · " else "Continuing from an earlier day · ") + count

    fun ledgerUntimed(count: Int, spanish: Boolean) =
        (if (spanish) "Hora no indicada · " else "No time listed · ") + count

    fun nextPrefix(spanish: Boolean) = if (spanish) "Próximo: " else "Next: "

    /** Short day label; the month is added only when it differs from today's. */
    fun nextDay(day: LocalDate, today: LocalDate, spanish: Boolean): String {
        val locale = if (spanish) ES_MX else US
        // The year is checked before the month, so a day in the same month of another year still
        // shows its month. Both of the first two branches use the same pattern.
        val pattern = when {
            day.year != today.year -> if (spanish) "EEE d MMM" else "EEE MMM d"
            day.month != today.month -> if (spanish) "EEE d MMM" else "EEE MMM d"
            else -> "EEE d"
        }
        // When the year and month match today's, the pattern is "EEE d", which gives only the
        // weekday and day of month, such as "Fri 7".
        return day.format(DateTimeFormatter.ofPattern(pattern, locale))
    }

    fun timeNotListed(spanish: Boolean) = if (spanish) "hora no indicada" else "time not listed"

    fun saved(spanish: Boolean) = if (spanish) "guardado" else "saved"

    fun details(spanish: Boolean) = if (spanish) "Detalles" else "Details"

    fun doors(spanish: Boolean) = if (spanish) "Puertas " else "Doors "

    fun now(minute: Int, spanish: Boolean) =
        (if (spanish) "Ahora · " else "Now · ") + TimeText.clock(minute, spanish)

    fun nowSpoken(minute: Int, spanish: Boolean) =
        (if (spanish) "Ahora, " else "Now, ") + TimeText.clock(minute, spanish)

    /** Full date heading, with the year only when it differs from today's, prefixed
     *  with "Today" or "Tomorrow" when it applies. */
    fun dayHeader(day: LocalDate, today: LocalDate, spanish: Boolean): String {
        val showYear = day.year != today.year
        // The quoted 'de' is literal text in the Spanish pattern. The year is added only when
        // showYear is true.
        val pattern = if (spanish) "EEEE, d 'de' MMMM" + (if (showYear) " 'de' yyyy" else "")
            else "EEEE, MMMM d" + (if (showYear) ", yyyy" else "")
        val name = day.format(DateTimeFormatter.ofPattern(pattern, if (spanish) ES_US else US))
        // The when compares by equality, so only today and the next day get a prefix. Past days
        // and later days get an empty prefix.
        val prefix = when (day) {
            today -> if (spanish) "Hoy · " else "Today · "
            today.plusDays(1) -> if (spanish) "Mañana · " else "Tomorrow · "
            else -> ""
        }
        return prefix + name
    }

    fun searchField(spanish: Boolean) = if (spanish) "Buscar eventos" else "Search events"

    fun searchPlaceholder(spanish: Boolean) =
        if (spanish) "Título, lugar o categoría" else "Title, venue or category"

    fun clearSearch(spanish: Boolean) = if (spanish) "Borrar búsqueda" else "Clear search"

    fun back(spanish: Boolean) = if (spanish) "Volver" else "Back"

    fun preparing(spanish: Boolean) = if (spanish) "Preparando la búsqueda…"
        else "Preparing search…"

    fun searchHelp(spanish: Boolean) = if (spanish)
        "Busca en todos los próximos eventos por título, lugar o categoría."
        else "Search all upcoming events by title, venue or category."

    /**
     * Only n == 1 takes the singular, so resultCount(0, false) gives "0 upcoming events".
     */
    fun resultCount(n: Int, spanish: Boolean): String {
        val unit = if (spanish) {
            if (n == 1) "próximo evento" else "próximos eventos"
        } else {
            if (n == 1) "upcoming event" else "upcoming events"
        }
        return "$n $unit"
    }

    /**
     * The query is inserted as given. Spanish wraps it in guillemets and English wraps it in curly
     * quotes.
     */
    fun noResults(query: String, spanish: Boolean) =
        if (spanish) "Ningún próximo evento coincide con «$query»"
        else "No upcoming events match “$query”"

    fun noResultsHelp(spanish: Boolean) = if (spanish)
        "Revisa la ortografía o prueba con menos palabras. La búsqueda incluye títulos, lugares y categorías."
        else "Check the spelling or try fewer words. Search covers titles, venues and categories."

    /**
     * A general chooser for one-off pairs. The English text comes before the Spanish one in the
     * argument order.
     */
    fun t(spanish: Boolean, en: String, es: String) = if (spanish) es else en
}
