/*
 * Holds the fixed map-attribution texts and license URLs, together with descriptive link labels in
 * English or Spanish. Every label function routes through localized with the caller's spanish
 * flag, so one flag picks the language for all of them.
 */
package com.ixlevo

object MapLinkText {
    const val OPEN_FREE_MAP = "OpenFreeMap"
    const val OPEN_MAP_TILES = "© OpenMapTiles"
    const val ODBL = "Open Database License (ODbL)"
    const val URL_OPEN_FREE_MAP = "https://openfreemap.org"
    const val URL_OPEN_MAP_TILES = "https://www.openmaptiles.org/"
    const val URL_OSM = "https://www.openstreetmap.org/copyright"
    const val URL_ODBL = "https://opendatacommons.org/licenses/odbl/1-0/"
    const val URL_BSD2 = "https://opensource.org/licenses/BSD-2-Clause"
    const val URL_APACHE2 = "https://www.apache.org/licenses/LICENSE-2.0"

    /**
     * Unlike the other label functions, this returns the short credit text itself rather than a
     * description of a link.
     */
    fun osmLabel(spanish: Boolean): String = localized(spanish, "© OpenStreetMap contributors", "© colaboradores de OpenStreetMap")
    fun openFreeMap(spanish: Boolean): String = localized(spanish, "OpenFreeMap, opens the browser", "OpenFreeMap, abre el navegador")
    fun openMapTiles(spanish: Boolean): String = localized(spanish, "OpenMapTiles copyright, opens the browser", "Derechos de OpenMapTiles, abre el navegador")
    fun osm(spanish: Boolean): String = localized(spanish, "OpenStreetMap contributors copyright, opens the browser", "Derechos de los colaboradores de OpenStreetMap, abre el navegador")
    fun odbl(spanish: Boolean): String = localized(spanish, "Open Database License, opens the browser", "Open Database License, abre el navegador")
    fun mapLibre(spanish: Boolean): String = localized(spanish, "MapLibre Native license, opens the browser", "Licencia de MapLibre Native, abre el navegador")
    fun androidx(spanish: Boolean): String = localized(spanish, "AndroidX, Jetpack Compose and Kotlin license, opens the browser", "Licencia de AndroidX, Jetpack Compose y Kotlin, abre el navegador")

    /**
     * True selects the Spanish literal and false the English one; there is no other language or
     * fallback.
     */
    private fun localized(spanish: Boolean, en: String, es: String): String = if (spanish) es else en
}
