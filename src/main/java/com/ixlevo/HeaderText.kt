/*
 * Produces the English or Spanish header, menu and label strings, choosing the language by a
 * boolean passed to each public function. Weekday names come from fixed Sunday-first lists, while
 * full dates go through locale-specific formatters. backToToday builds on fullDay, and the menu
 * labels reuse other helpers here.
 */
package com.ixlevo

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

object HeaderText {
    const val ENGLISH = "English"
    const val EN = "EN"
    const val ESPANOL = "Español"
    const val ES = "ES"

    /**
     * Each list holds seven entries ordered Sunday to Saturday, so weekdayIndex can index them
     * directly; Wednesday has DayOfWeek value 3, giving "WED" or "MIÉ".
     */
    private val shortEn = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")
    private val shortEs = listOf("DOM", "LUN", "MAR", "MIÉ", "JUE", "VIE", "SÁB")
    private val fullEn = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val fullEs = listOf("Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado")

    /**
     * The English pattern puts the weekday before the month and day, while the Spanish one puts
     * the day number before "de" and the month name.
     */
    private val FULL_EN = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US)
    private val FULL_ES = DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale.forLanguageTag("es-MX"))

    /**
     * The caller builds both strings, so any interpolation runs for both languages before one is
     * chosen.
     */
    private fun t(spanish: Boolean, en: String, es: String): String = if (spanish) es else en

    // Sunday-first index (0..6).
    private fun weekdayIndex(day: LocalDate): Int = day.dayOfWeek.value % 7

    fun wordmark(spanish: Boolean): String = if (spanish) "Rueda Fulton" else "Fulton Grid"

    fun weekdayShort(day: LocalDate, spanish: Boolean): String =
        if (spanish) shortEs[weekdayIndex(day)] else shortEn[weekdayIndex(day)]

    fun weekdayFull(day: LocalDate, spanish: Boolean): String =
        if (spanish) fullEs[weekdayIndex(day)] else fullEn[weekdayIndex(day)]

    /**
     * The month and day are unpadded numbers joined by a hyphen, so month 3 and day 7 give "3-7"
     * after the weekday name.
     */
    fun bubbleDate(day: LocalDate, spanish: Boolean): String =
        "${weekdayFull(day, spanish)} ${day.monthValue}-${day.dayOfMonth}"

    fun fullDay(day: LocalDate, spanish: Boolean): String =
        if (spanish) day.format(FULL_ES) else day.format(FULL_EN)

    /**
     * A null or zero offset yields only the base phrase. Otherwise the absolute offset is
     * appended, singular only for 1: offset -3 gives ". 3 days back selected" in English and ".
     * Seleccionado: hace 3 días" in Spanish.
     */
    fun backToToday(today: LocalDate, selectedOffset: Int?, spanish: Boolean): String {
        val base = t(spanish, "Back to today, ", "Volver a hoy, ") + fullDay(today, spanish)
        val offset = selectedOffset ?: return base
        if (offset == 0) return base
        val count = abs(offset)
        val detail = if (spanish) {
            ". " + (if (offset > 0) "Seleccionado: dentro de " else "Seleccionado: hace ") +
                (if (count == 1) "1 día" else "$count días")
        } else {
            ". " + (if (count == 1) "1 day" else "$count days") +
                (if (offset > 0) " ahead selected" else " back selected")
        }
        return base + detail
    }

    fun cancel(spanish: Boolean): String = t(spanish, "Cancel", "Cancelar")

    fun today(spanish: Boolean): String = t(spanish, "Today", "Hoy")

    fun allSettings(spanish: Boolean): String = t(spanish, "All settings", "Todos los ajustes")

    fun mapForToday(spanish: Boolean): String = t(spanish, "Map for today", "Mapa de hoy")

    fun quickSwitches(spanish: Boolean): String = t(spanish, "open quick switches", "abrir cambios rápidos")

    fun settings(spanish: Boolean): String = t(spanish, "Settings", "Ajustes")

    fun all(spanish: Boolean): String = t(spanish, "All", "Todo")

    fun allCategories(spanish: Boolean): String = t(spanish, "All categories", "Todas las categorías")

    fun showAllCategories(spanish: Boolean): String =
        t(spanish, "show all categories", "mostrar todas las categorías")

    fun listed(n: Int, spanish: Boolean): String = t(spanish, "$n listed", "$n en la lista")

    /**
     * Joins the label and count with a middle dot, so n = 12 gives "All categories · 12".
     */
    fun menuAll(n: Int, spanish: Boolean): String = allCategories(spanish) + " · " + n

    /**
     * Uses the same format as menuAll, but with the category's fullName in place of the
     * all-categories label.
     */
    fun menuCategory(category: Category, n: Int, spanish: Boolean): String =
        category.fullName(spanish) + " · " + n
}
