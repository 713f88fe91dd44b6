/*
 * Cleans event text for display by dropping semicolon-separated clauses that contain any of a
 * fixed set of English or Spanish hedging phrases. isComment does a case-insensitive substring
 * test with curly apostrophes normalized. schedule and place both filter clauses this way, and
 * schedule also strips certain prefixes and quote marks. prose first rewrites indexed-ticket-page
 * wording, then filters clause by clause within each sentence, but only when some marker is
 * present.
 */
package com.ixlevo

object EventDisplayText {
    /**
     * Markers are lowercase and have curly apostrophes made straight, matching the normalization
     * isComment applies to its input.
     */
    private val commentMarkers = listOf(
        "not stated", "not established by reviewed", "no indicado", "no indicada",
        "no se indican", "need confirmation", "needs confirmation", "need confirmaation",
        "needs confirmaation", "meridiem", "time conflict", "conflicto de horario",
        "remaining performance times", "does not establish", "does not supply an absolute date",
        "no establece las funciones", "esta descripción no indica", "sin indicar una fecha concreta",
        "sin indicar fecha de ese evento", "requires confirmation", "confirma el número definitivo",
        "resolve this discrepancy", "confirma la discrepancia", "the volunteer announcement instead",
        "el anuncio para voluntarios indica en cambio", "the announcement’s update says",
        "la actualización del anuncio indica", "check the ticket calendar for individual performances",
        "consulta el calendario de boletos para cada función", "check the full performance calendar",
        "consulta el calendario completo", "no indica el plazo para votar",
        "not specified", "no especificado", "no especificada", "no se especifica", "sin especificar",
        "without providing that event's date", "without providing its date",
        "does not name the individual events", "no identifica los eventos individuales",
    ).map { it.replace('’', '\'') }

    // Sentence break: whitespace after terminal punctuation before a capital letter or an opening "¿"/"¡", but not after "vs."
    private val boundary = Regex("""(?<![Vv][Ss]\.)(?<=[.!?])\s+(?=[A-ZÁÉÍÓÚÑ¿¡])""")

    fun isComment(value: String): Boolean {
        val normalized = value.lowercase().replace('’', '\'')
        return commentMarkers.any(normalized::contains)
    }

    fun schedule(value: String): String = when {
        // A time conflict blanks the whole schedule, not just its clause, even though the same
        // phrases are also markers.
        value.contains("time conflict", true) || value.contains("conflicto de horario", true) -> ""
        else -> clauses(value).filterNot(::isComment).joinToString("; ") {
            // Example: "Indexed 7 PM; Printed “8 PM”" becomes "7 PM; 8 PM".
            it.replace("Indexed ", "").replace("Printed “", "").replace("”", "")
        }
    }

    /**
     * Example: "Hall A; room not stated" gives "Hall A"; if every clause is a marker the result is
     * "".
     */
    fun place(value: String): String = clauses(value).filterNot(::isComment).joinToString("; ")

    private fun clauses(value: String): List<String> = value.split(";").map(String::trim)

    fun prose(value: String): String {
        val source = value
            .replace("indexed ticket page", "ticket page", ignoreCase = true)
            .replace("página de boletos indexada", "página de boletos", ignoreCase = true)
            .replace("página indexada de boletos", "página de boletos", ignoreCase = true)
        // Text with no marker keeps its original clauses and punctuation, apart from the
        // ticket-page rewrites above.
        if (!isComment(source)) return source
        // The unit-separator character marks breaks so punctuation stays with its sentence. Fully
        // filtered sentences vanish, and kept ones gain a period if needed; "Opens 7 PM. Date not
        // stated." becomes "Opens 7 PM."
        return source.replace(boundary, "\u001F")
            .split("\u001F")
            .mapNotNull { sentence ->
                clauses(sentence).filterNot(::isComment)
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString("; ")
                    ?.let { if (it.endsWith(".") || it.endsWith("!") || it.endsWith("?")) it else "$it." }
            }
            .joinToString(" ")
    }
}
