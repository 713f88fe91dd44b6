/*
 * Supplies the event rows for linking the list with the map, sorted and deduplicated, and the
 * English or Spanish strings shown for map numbers and notices. It also builds a text key from
 * day, range and category.
 */
package com.ixlevo

object EventMapLinkRows {
    /**
     * Rows sort by date key, then start time, then id. Rows with no date key or time use high
     * placeholder strings, so they sort after rows whose keys compare lower. distinctBy runs after
     * sorting, so when an event id appears more than once, only its earliest-sorted row is kept.
     */
    fun canonical(rows: List<Pair<String,Event>>): List<Pair<String,Event>> =
        rows.sortedWith(compareBy<Pair<String,Event>>{ it.second.calendarDateKey ?: "9999-99-99" }.thenBy{ it.second.startTime ?: "99:99" }.thenBy{ it.second.id })
            .distinctBy { it.second.id }
    /**
     * For example, scope("x", false, "music") gives "x|day|music", and scope("x", true, null)
     * gives "x|upcoming|all".
     */
    fun scope(day: String, allUpcoming: Boolean, category: String?): String = "$day|${if(allUpcoming) "upcoming" else "day"}|${category ?: "all"}"
    /**
     * A null number gives an empty string rather than a label.
     */
    fun value(number: Int?, selected: Boolean, spanish: Boolean): String =
        if(number == null) "" else "${if(spanish) "Número de mapa " else "Map number "}$number${if(selected) (if(spanish) ", seleccionado en el mapa" else ", selected on map") else ""}"
    fun mismatch(spanish: Boolean): String = if(spanish) "Cerca de mí oculta algunos eventos seleccionados. El filtro de la lista sigue activado." else "Some selected events are hidden by Near me. The list filter stays on."
    fun noLocation(spanish: Boolean): String = if(spanish) "Este evento no tiene ubicación en el mapa." else "This event has no map location."
}
