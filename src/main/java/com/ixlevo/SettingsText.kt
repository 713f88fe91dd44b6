/*
 * Supplies the settings screen's labels, each chosen between English and Spanish by a spanish
 * flag. Most labels go through the private t helper. The license and library credit constants stay
 * the same in both languages.
 */
package com.ixlevo

internal object SettingsText {
    fun title(spanish: Boolean): String = t(spanish, "Settings", "Ajustes")
    fun done(spanish: Boolean): String = t(spanish, "Done", "Listo")
    fun yourApp(spanish: Boolean): String = t(spanish, "Your app", "Tu app")
    fun language(spanish: Boolean): String = t(spanish, "Language", "Idioma")
    fun aboutData(spanish: Boolean): String = t(spanish, "About this data", "Acerca de los datos")
    /**
     * Passes the event count and the English and Spanish singular and plural nouns to count.
     */
    fun aboutDataSubtitle(events: Int, spanish: Boolean): String =
        count(events, spanish, "event", "events", "evento", "eventos")
    fun licenses(spanish: Boolean): String = t(spanish, "Licenses", "Licencias")
    /**
     * Credit line shown unchanged in both languages.
     */
    const val LICENSES_SUBTITLE = "Nimbus Sans · OpenFreeMap · OpenStreetMap"
    fun support(spanish: Boolean): String = t(spanish, "Support Fulton Grid", "Apoya a Rueda Fulton")
    fun supportSubtitle(spanish: Boolean): String =
        t(spanish, "Optional monthly support. The app stays free.", "Apoyo mensual opcional. La app sigue gratis.")
    const val MAPLIBRE = "MapLibre Native Android · BSD 2-Clause License"
    fun eventUpdates(spanish: Boolean): String = t(spanish, "Event updates", "Actualizaciones de eventos")
    fun refreshEvents(spanish: Boolean): String = t(spanish, "Refresh events", "Actualizar eventos")
    fun updating(spanish: Boolean): String = t(spanish, "Updating…", "Actualizando…")
    /**
     * Only the app name is translated; the same version text is appended in both languages.
     */
    fun version(spanish: Boolean): String =
        t(spanish, "Fulton Grid ", "Rueda Fulton ") + "0.5.1 (6)"
    fun map(spanish: Boolean): String = t(spanish, "Map", "Mapa")
    fun software(spanish: Boolean): String = t(spanish, "Software", "Software")
    fun androidx(spanish: Boolean): String = t(
        spanish,
        "AndroidX, Jetpack Compose and Kotlin · Apache License 2.0",
        "AndroidX, Jetpack Compose y Kotlin · Apache License 2.0"
    )
    const val NIMBUS = "Nimbus Sans"
    /**
     * Display names for the language picker, each written in its own language.
     */
    val languages = listOf("English", "Español")

    /**
     * Returns es when spanish is true and en otherwise.
     */
    private fun t(spanish: Boolean, en: String, es: String): String = if (spanish) es else en
}
