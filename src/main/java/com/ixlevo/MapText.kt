/*
 * Supplies the map's labels, spoken descriptions and messages, with each function taking a spanish
 * flag that localize turns into a choice between an English and a Spanish literal. Numeric
 * readings are formatted with Locale.ROOT, so both languages print a period as the decimal
 * separator. Counts go through plural, which puts the number in front of the chosen word.
 * attribution returns each source as a label, a link and a spoken description, and only the third
 * label's text varies by language.
 */
package com.ixlevo

import java.util.Locale

/**
 * The map's user-facing and spoken text, in English and Spanish.
 */
object MapText {

    /**
     * Returns a format pattern with one %.1f slot rather than finished text. scaleReading fills it
     * with metres divided by 1609.344, so 3218.688 metres reads "2.0 miles across".
     */
    fun scale(spanish: Boolean) = localize(spanish, "%.1f miles across", "%.1f millas de ancho")

    /** The map's width, given in metres, read out in miles. */
    fun scaleReading(spanish: Boolean, metres: Double) =
        String.format(
            Locale.ROOT,
            scale(spanish),
            metres / 1609.344,
        )

    fun tn(spanish: Boolean) = localize(spanish, "TN", "NR")

    fun gn(spanish: Boolean) = localize(spanish, "GN", "NF")

    fun trueNorth(spanish: Boolean) = localize(spanish, "True North", "Norte real")

    fun gridNorth(spanish: Boolean) = localize(spanish, "Grid North", "Norte Fulton")

    fun orientation(spanish: Boolean) = localize(spanish, "Map orientation", "Orientación del mapa")

    fun custom(spanish: Boolean) = localize(spanish, "Custom heading", "Rumbo personalizado")

    /** The camera's bearing in degrees. */
    fun heading(spanish: Boolean, degrees: Double) =
        String.format(
            Locale.ROOT,
            localize(spanish, ", heading %.0f degrees", ", rumbo %.0f grados"),
            degrees,
        )

    /**
     * Starts with ", " so it can follow another phrase, as heading's text does;
     * trueNorthAnnouncement is the standalone sentence form.
     */
    fun gridUnavailable(spanish: Boolean) =
        localize(spanish, ", Grid North unavailable here", ", Norte Fulton no disponible aquí")

    fun trueNorthAnnouncement(spanish: Boolean) =
        localize(
            spanish,
            "True North. Grid North unavailable here.",
            "Norte real. Norte Fulton no disponible aquí.",
        )

    fun expand(spanish: Boolean) = localize(spanish, "Expand map", "Ampliar mapa")

    fun risen(spanish: Boolean) =
        localize(spanish, "Show days and categories", "Mostrar días y categorías")

    fun seeTheList(spanish: Boolean) = localize(spanish, "See the list", "Ver la lista")

    fun mapDescription(spanish: Boolean) =
        localize(
            spanish,
            "Map of these events. Each pin is a button that lists its events; Show list lists them all.",
            "Mapa de estos eventos. Cada pin es un botón que muestra sus eventos; Ver lista los muestra todos.",
        )

    fun showList(spanish: Boolean) = localize(spanish, "Show list", "Ver lista")

    /**
     * Uses the singular word only when n is exactly 1, so 0 and negative counts take the plural.
     * The result is the number, a space and the word: plural(0, false, "event", "events", ...)
     * gives "0 events".
     */
    private fun plural(
        n: Int,
        spanish: Boolean,
        enOne: String,
        enMany: String,
        esOne: String,
        esMany: String,
    ): String {
        val word = if (spanish) {
            if (n == 1) esOne else esMany
        } else {
            if (n == 1) enOne else enMany
        }
        return "$n $word"
    }

    /** Show list's description with the counts of events on and off the map, if known. */
    fun showListDescription(spanish: Boolean, mapped: Int?, unmapped: Int): String {
        // A null mapped count means the counts are not known, so only the bare label is returned
        // and unmapped is ignored.
        if (mapped == null) {
            return showList(spanish)
        }
        // With mapped 3 and unmapped 1 in English, this gives "Show list, 3 events on the map, 1
        // without a map location". An unmapped count of 0 drops the last part. The unmapped phrase
        // is the same for one and many, so only its number changes.
        return showList(spanish) + ", " +
            plural(mapped, spanish, "event on the map", "events on the map", "evento en el mapa", "eventos en el mapa") +
            (
                if (unmapped == 0) {
                    ""
                } else {
                    ", " + plural(
                        unmapped,
                        spanish,
                        "without a map location",
                        "without a map location",
                        "sin ubicación en el mapa",
                        "sin ubicación en el mapa",
                    )
                }
                )
    }

    fun eventCount(spanish: Boolean, n: Int) =
        plural(n, spanish, "event", "events", "evento", "eventos")

    fun sheetNearby(spanish: Boolean, n: Int) =
        localize(spanish, "$n events nearby", "$n eventos cerca")

    /**
     * Joins the pluralized count and the venue with a middle dot, so n 1 gives "1 event · "
     * followed by the venue.
     */
    fun sheetAtPlace(spanish: Boolean, n: Int, venue: String) =
        "${eventCount(spanish, n)} · $venue"

    fun sheetAll(spanish: Boolean) =
        localize(spanish, "All events for these filters", "Todos los eventos con estos filtros")

    fun done(spanish: Boolean) = localize(spanish, "Done", "Listo")

    fun noLocation(spanish: Boolean) = localize(spanish, "No map location", "Sin ubicación en el mapa")

    fun openDetails(spanish: Boolean) = localize(spanish, "Open details", "Ver detalles")

    fun offline(spanish: Boolean) =
        localize(
            spanish,
            "No connection: parts of the map may not load. Pins and the list still work.",
            "Sin conexión: puede que partes del mapa no carguen. Los pines y la lista siguen funcionando.",
        )

    fun styleFailed(spanish: Boolean) =
        localize(
            spanish,
            "The map couldn't load. Pins and the list still work.",
            "No se pudo cargar el mapa. Los pines y la lista siguen funcionando.",
        )

    /** Map attributions as (label, link, spoken description). */
    fun attribution(spanish: Boolean): List<Triple<String, String, String>> = listOf(
        Triple(
            "OpenFreeMap",
            "https://openfreemap.org",
            localize(spanish, "OpenFreeMap, opens the browser", "OpenFreeMap, abre el navegador"),
        ),
        Triple(
            "© OpenMapTiles",
            "https://www.openmaptiles.org/",
            localize(
                spanish,
                "OpenMapTiles copyright, opens the browser",
                "Derechos de OpenMapTiles, abre el navegador",
            ),
        ),
        Triple(
            localize(spanish, "© OpenStreetMap contributors", "© colaboradores de OpenStreetMap"),
            "https://www.openstreetmap.org/copyright",
            localize(
                spanish,
                "OpenStreetMap contributors copyright, opens the browser",
                "Derechos de los colaboradores de OpenStreetMap, abre el navegador",
            ),
        ),
    )

    /**
     * Both literals are built before the call, so any template in either one is evaluated
     * whichever language is chosen.
     */
    private fun localize(spanish: Boolean, en: String, es: String) = if (spanish) es else en
}
