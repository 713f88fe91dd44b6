/*
 * Returns English or Spanish strings for the You page, picked by a boolean flag through the
 * private helper t, which gives the Spanish text when the flag is true. Most functions are plain
 * lookups. A few insert a title or count. savedHeading uppercases the saved label with a locale
 * chosen from the same flag, and savedSeries builds its sentence around a date label from
 * SavedDates. No state is kept, so calls can come in any order.
 */
package com.ixlevo

import java.time.LocalDate
import java.util.Locale

/**
 * Every word on the You page, in one reviewable place.
 */
object YouText {

    fun title(spanish: Boolean): String =
        t(spanish, "You", "Tú")

    fun subtitle(spanish: Boolean): String =
        t(spanish, "What you save, plan and follow, kept on this phone",
            "Lo que guardas, planeas y sigues, solo en este teléfono")

    fun saved(spanish: Boolean): String =
        t(spanish, "Saved", "Guardados")

    /** Uppercased section heading. Uppercasing is locale-sensitive, so the locale is given explicitly. */
    fun savedHeading(spanish: Boolean): String =
        saved(spanish).uppercase(if (spanish) Locale.forLanguageTag("es") else Locale.US)

    fun nothingSaved(spanish: Boolean): String = t(
        spanish,
        "Nothing saved yet. Tap Save on an event and it shows up here.",
        "Aún no has guardado nada. Toca Guardar en un evento y aparecerá aquí.",
    )

    fun noUpcoming(spanish: Boolean): String =
        t(spanish, "No upcoming saved events.", "No hay eventos guardados próximos.")

    /**
     * The count is inserted as given after the separator in both languages, so 3 yields "See all
     * saved · 3".
     */
    fun seeAll(n: Int, spanish: Boolean): String =
        t(spanish, "See all saved · $n", "Ver todos los guardados · $n")

    /**
     * Unlike saved, the Spanish here is singular, "Guardado", while the English is "Saved" in
     * both.
     */
    fun savedCaption(spanish: Boolean): String =
        t(spanish, "Saved", "Guardado")

    fun removeTitle(title: String, spanish: Boolean): String =
        t(spanish, "Remove $title from Saved", "Quitar $title de Guardados")

    fun swipeRemove(spanish: Boolean): String =
        t(spanish, "Remove", "Quitar")

    fun details(spanish: Boolean): String =
        t(spanish, "Details", "Detalles")

    fun removeFromSaved(spanish: Boolean): String =
        t(spanish, "Remove from Saved", "Quitar de Guardados")

    fun removed(title: String, spanish: Boolean): String =
        t(spanish, "Removed “$title” from Saved.", "Se quitó “$title” de Guardados.")

    fun undo(spanish: Boolean): String = t(spanish, "Undo", "Deshacer")
    fun dismiss(spanish: Boolean): String = t(spanish, "Dismiss", "Cerrar")
    fun savedAgain(spanish: Boolean): String = t(spanish, "Saved", "Guardado")

    fun thisDateOnly(spanish: Boolean): String =
        t(spanish, "This date only", "Solo esta fecha")

    /** In Spanish the date label is lowercased at its start, since it sits mid-sentence. */
    fun savedSeries(day: LocalDate, spanish: Boolean): String {
        val label = SavedDates.iosLabel(day, spanish).let { date ->
            if (spanish) date.replaceFirstChar { it.lowercase() } else date
        }
        // Branches directly rather than through t because each language wraps the already adjusted
        // label in its own sentence.
        return if (spanish) "Guardaste el $label de esta serie."
        else "You saved $label of this series."
    }

    fun removedFromSaved(spanish: Boolean): String = t(spanish, "Removed from Saved", "Se quitó de Guardados")

    /**
     * Both strings are built before the call, so any interpolation in a caller runs for both
     * languages even though one result is discarded.
     */
    private fun t(spanish: Boolean, en: String, es: String): String = if (spanish) es else en
}
