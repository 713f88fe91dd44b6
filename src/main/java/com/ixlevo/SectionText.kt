package com.ixlevo

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The section screen's labels, in English or Spanish. */
internal object SectionText {
    /**
     * A middle dot with a space on each side.
     */
    const val SEPARATOR = " \u00B7 "

    /**
     * Starts at Sunday because dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), and % 7 turns
     * Sunday's 7 into 0.
     */
    private val weekdaysEn = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val weekdaysEs = listOf("Domingo", "Lunes", "Martes", "Mi\u00E9rcoles", "Jueves", "Viernes", "S\u00E1bado")

    /** Capitalized weekday name; `nextWeek` lowercases the Spanish one. */
    fun weekday(day: LocalDate, spanish: Boolean): String { val list = if (spanish) weekdaysEs else weekdaysEn; return list[day.dayOfWeek.value % 7] }

    fun today(spanish: Boolean): String = t(spanish, "Today", "Hoy")

    /**
     * For example "Tomorrow — Friday" or "Mañana — Viernes".
     */
    fun tomorrow(day: LocalDate, spanish: Boolean): String = "${t(spanish, "Tomorrow — ", "Mañana — ")}${weekday(day, spanish)}"

    // Spanish: "Próximo" + lowercased weekday.
    fun nextWeek(day: LocalDate, spanish: Boolean): String =
        if (spanish) "Próximo ${weekday(day, true).lowercase(esUs)}" else "Next ${weekday(day, false)}"

    // Spanish "{weekday} {d} de {month}", all lowercase, day not ordinal; English "{Weekday}, {Month} {ordinal day}".
    fun farDay(day: LocalDate, spanish: Boolean): String =
        if (spanish) day.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", esMx)).lowercase(esMx)
        else "${day.format(DateTimeFormatter.ofPattern("EEEE, MMMM", Locale.US))} ${ordinal(day.dayOfMonth)}"

    fun ordinal(n: Int): String {
        // 11, 12 and 13 take "th" whatever their last digit: 11th and 112th, but 21st and 102nd.
        val s = if (n % 100 in 11..13) "th" else when (n % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
        return "$n$s"
    }

    // "{Weekday}, {Month} {D}", "{Weekday}, {D} de {Month}" in Spanish.
    fun date(day: LocalDate, spanish: Boolean): String =
        if (spanish) day.format(DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", esUs))
        else day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US))
    /**
     * Read only when the functions run, so declaring these after them is fine. es-US serves date
     * and nextWeek, es-MX serves farDay.
     */
    val esUs: Locale = Locale.forLanguageTag("es-US")
    val esMx: Locale = Locale.forLanguageTag("es-MX")

    // The range indicator: EN "Events" / "Next 12 months", ES "Eventos" / "Próximos 12 meses", and the
    // count of total ("31 of 202").
    fun rangeTitle(spanish: Boolean): String = t(spanish, "Events", "Eventos")
    fun rangeSubtitle(spanish: Boolean): String = t(spanish, "Next 12 months", "Próximos 12 meses")
    fun count(shown: Int, total: Int, spanish: Boolean): String = t(spanish, "$shown of $total", "$shown de $total")

    // The menu chrome + its four actions.
    fun options(spanish: Boolean): String = t(spanish, "Event options", "Opciones de eventos")
    fun search(spanish: Boolean): String = t(spanish, "Search events", "Buscar eventos")
    fun chooseDate(spanish: Boolean): String = t(spanish, "Choose date", "Elegir fecha")
    fun allUpcoming(spanish: Boolean): String = t(spanish, "All upcoming", "Todos los próximos")
    fun aboutData(spanish: Boolean): String = t(spanish, "About this data", "Acerca de los datos")

    fun t(spanish: Boolean, en: String, es: String): String = if (spanish) es else en
}
