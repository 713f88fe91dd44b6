package com.ixlevo

/**
 * Text for the row of live tools under the grid controls.
 *
 * A live tool is named by a short pill rather than a sentence, so the row stays
 * readable when more than one tool is on.
 */
internal object ToolRowText {
    /** The plan toggle when idle. */
    fun planTonight(spanish: Boolean): String = t(spanish, "Plan tonight", "Planear la noche")
    fun planTomorrow(spanish: Boolean): String = t(spanish, "Plan tomorrow", "Planear mañana")

    fun calendarView(spanish: Boolean): String = t(spanish, "Calendar view", "Vista de calendario")

    fun backToNow(spanish: Boolean): String = t(spanish, "Back to now", "Volver a ahora")

    fun backToList(spanish: Boolean): String = t(spanish, "Back to list", "Volver a la lista")

    /** The Near Me toggle when idle. */
    fun withinYou(spanish: Boolean): String = t(spanish, "Within 1 mi of you", "A 1 mi o menos de ti")

    /** Label for turning a live chip off. */
    fun turnOff(spanish: Boolean): String = t(spanish, "Turn off", "Desactivar")

    fun closeMap(spanish: Boolean): String = t(spanish, "Close map", "Cerrar mapa")

    /** The map pill while the map is open; tapping it closes the map. */
    fun mapOpenWords(spanish: Boolean): String = t(spanish, "Map · tap to close", "Mapa · toca para cerrar")

    /**
     * Idle counterpart of mapOpenWords.
     */
    fun mapClosed(spanish: Boolean): String = t(spanish, "Map of this day", "Mapa de este día")

    /**
     * Starts with the same letters as PLAN_PILL, then spells them out.
     */
    fun planOn(spanish: Boolean): String = t(spanish, "B2B, back to back", "B2B, uno tras otro")

    /**
     * Counterparts of planTonight and planTomorrow for while planning is on.
     */
    fun planningTonight(spanish: Boolean): String = t(spanish, "Planning tonight", "Planeando la noche")
    fun planningTomorrow(spanish: Boolean): String = t(spanish, "Planning tomorrow", "Planeando mañana")

    /**
     * Any true value gives the Spanish text and false gives English. These two are the only
     * languages here.
     */
    fun t(spanish: Boolean, en: String, es: String): String = if (spanish) es else en

    /** The plan pill. */
    const val PLAN_PILL = "B2B"

    /** The proximity pill. */
    const val NEAR_ME_PILL = "1 mi"
}
