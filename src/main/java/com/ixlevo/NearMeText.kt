/*
 * Supplies every user-visible Near me string in English or Spanish, picking between two literals
 * through the private choose extension, where true selects the Spanish one. Most functions take
 * only the language flag. problem maps each NearMeProblem to its notice, filterLine and
 * fartherLine splice counts into text, and the distance functions format meters through
 * NearMeRules.miles. all gathers each phrase, with sample arguments where needed, into one list.
 */
package com.ixlevo

/** Human-facing text for the Near me feature. */
object NearMeText {

    // MARK: Control and notices

    fun buttonOff(isSpanish: Boolean): String = isSpanish.choose("Near me", "Cerca de mí")

    /**
     * Both languages use a single ellipsis character rather than three dots.
     */
    fun buttonLocating(isSpanish: Boolean): String =
        isSpanish.choose("Finding location…", "Buscando ubicación…")

    /**
     * The one-mile radius is fixed in the literal, not computed from any value.
     */
    fun buttonOn(isSpanish: Boolean): String = isSpanish.choose("Within 1 mi", "A 1 mi o menos")

    /**
     * Starts with a period and a space, so it reads as a sentence joined onto another label rather
     * than standing alone.
     */
    fun turnOff(isSpanish: Boolean): String = isSpanish.choose(". Turn off", ". Desactivar")

    /**
     * These are bare state words with no leading punctuation, unlike turnOff.
     */
    fun stateOn(isSpanish: Boolean): String = isSpanish.choose("On", "Activado")

    fun stateOff(isSpanish: Boolean): String = isSpanish.choose("Off", "Desactivado")

    // MARK: Permission rationale

    fun rationaleTitle(isSpanish: Boolean): String =
        isSpanish.choose("Use your location", "Usa tu ubicación")

    /**
     * This is one of the rationale sentences, and all lists them in this order: title, body,
     * while, precise, privacy, then the two button labels.
     */
    fun rationaleBody(isSpanish: Boolean): String = isSpanish.choose(
        "Near me shows only events within a mile of you. Your filters stay selected.",
        "Cerca de mí muestra solo eventos a una milla o menos de ti. Tus filtros se mantienen.",
    )

    /**
     * The Spanish text calls the app Rueda Fulton where the English says Fulton Grid, so the brand
     * name is written separately in each language.
     */
    fun rationaleWhile(isSpanish: Boolean): String = isSpanish.choose(
        "Only while Fulton Grid is open. Your location stays on this device and is cleared when you switch this off or leave the app.",
        "Solo mientras Rueda Fulton está abierta. Tu ubicación permanece en este dispositivo y se borra al desactivar esta opción o salir de la app.",
    )

    fun rationalePrecise(isSpanish: Boolean): String = isSpanish.choose(
        "In the next prompt, choose Precise and allow access while using the app. Approximate location can be off by more than a mile, so Near me doesn't use it.",
        "En el siguiente aviso, elige Precisa y permite el acceso mientras usas la app. La ubicación aproximada puede fallar por más de una milla, así que Cerca de mí no la usa.",
    )

    fun rationalePrivacy(isSpanish: Boolean): String = isSpanish.choose(
        "Fulton Grid never shares your location or personal information with advertisers or trackers.",
        "Rueda Fulton nunca comparte tu ubicación ni información personal con anunciantes o rastreadores.",
    )

    fun rationaleContinue(isSpanish: Boolean): String =
        isSpanish.choose("Enable while using the app", "Activar mientras uso la app")

    fun rationaleNotNow(isSpanish: Boolean): String =
        isSpanish.choose("Not now", "Ahora no")

    // MARK: Notices

    fun locating(isSpanish: Boolean): String = isSpanish.choose(
        "Finding your location. Showing everything until Near me can measure a mile.",
        "Buscando tu ubicación. Se muestra todo hasta que Cerca de mí pueda medir una milla.",
    )

    /**
     * The when has no else branch, so a new NearMeProblem entry stops compilation until it gets
     * text here. Every notice ends with the same Showing everything sentence.
     */
    fun problem(problem: NearMeProblem, isSpanish: Boolean): String = when (problem) {
        NearMeProblem.DENIED -> isSpanish.choose(
            "Location denied. Showing everything.",
            "Ubicación denegada. Se muestra todo.",
        )
        // Unlike DENIED, this tells the user where the block can be lifted.
        NearMeProblem.DENIED_PERMANENTLY -> isSpanish.choose(
            "Location is blocked for Fulton Grid. To use Near me, allow location in Settings. Showing everything.",
            "La ubicación está bloqueada para Rueda Fulton. Para usar Cerca de mí, permite la ubicación en Configuración. Se muestra todo.",
        )
        // Names the Use precise location switch by its label text.
        NearMeProblem.APPROXIMATE -> isSpanish.choose(
            "Near me needs precise location to find events within a mile. Turn on Use precise location in Settings. Showing everything.",
            "Cerca de mí necesita la ubicación precisa para encontrar eventos a una milla o menos. Activa Usar ubicación precisa en Configuración. Se muestra todo.",
        )
        NearMeProblem.SERVICES_OFF -> isSpanish.choose(
            "Location is off on this phone. Turn it on to use Near me. Showing everything.",
            "La ubicación está desactivada en este teléfono. Actívala para usar Cerca de mí. Se muestra todo.",
        )
        NearMeProblem.UNAVAILABLE -> isSpanish.choose(
            "Location unavailable. Showing everything.",
            "Ubicación no disponible. Se muestra todo.",
        )
    }

    fun openAppSettings(isSpanish: Boolean): String =
        isSpanish.choose("Open Settings", "Abrir Configuración")

    /**
     * This is a second settings button label; the text names location settings, where
     * openAppSettings names the app's Settings.
     */
    fun openLocationSettings(isSpanish: Boolean): String =
        isSpanish.choose("Location settings", "Configuración de ubicación")

    // MARK: Filter summary and disclosure

    fun filterLine(matching: Int, total: Int, isSpanish: Boolean): String = isSpanish.choose(
        "Within 1 mi · $matching of $total",
        "A 1 mi o menos · $matching de $total",
    )

    /** A single shown item takes the Spanish singular. */
    fun fartherLine(withheld: Int, showing: Boolean, isSpanish: Boolean): String {
        // This shared phrase follows the count in all three branches below.
        val farther = isSpanish.choose(
            "farther than a mile or without a location",
            "a más de una milla o sin ubicación",
        )
        // When the items are hidden, the count is spliced in with no number agreement in either
        // language, so withheld 1 gives 1 farther than a mile or without a location · Show.
        return if (!showing) {
            isSpanish.choose(
                "$withheld $farther · Show",
                "$withheld $farther · Mostrar",
            )
        } else if (isSpanish && withheld == 1) {
            "Se muestra 1 $farther, atenuado · Ocultar"
        } else {
            // Used for English at any count and for Spanish at any count but 1, including 0, which
            // gives Se muestran 0 … atenuados · Ocultar.
            isSpanish.choose(
                "Showing $withheld $farther, dimmed · Hide",
                "Se muestran $withheld $farther, atenuados · Ocultar",
            )
        }
    }

    // MARK: Empty states

    fun emptyDay(isSpanish: Boolean): String =
        isSpanish.choose(
            "Nothing listed within a mile of you on this day.",
            "No hay nada a una milla o menos de ti este día.",
        )

    fun emptyUpcoming(isSpanish: Boolean): String = isSpanish.choose(
        "Nothing upcoming within a mile of you.",
        "No hay nada próximo a una milla o menos de ti.",
    )

    /**
     * Follows the same pattern as emptyDay and emptyUpcoming, each covering a different list.
     */
    fun emptySaved(isSpanish: Boolean): String = isSpanish.choose(
        "No saved events within a mile of you.",
        "No hay eventos guardados a una milla o menos de ti.",
    )

    // MARK: Distance

    fun distance(meters: Double, isSpanish: Boolean): String =
        isSpanish.choose("About ", "Aprox. ") + NearMeRules.miles(meters) + " mi"

    /**
     * Uses the same number as distance, but the unit is spelled out as miles or millas instead of
     * mi, and the Spanish opener is the full Aproximadamente.
     */
    fun distanceSpoken(meters: Double, isSpanish: Boolean): String {
        val miles = NearMeRules.miles(meters)
        val unit = isSpanish.choose(" miles", " millas")
        return isSpanish.choose("About ", "Aproximadamente ") + miles + unit
    }

    fun locationNotListed(isSpanish: Boolean): String =
        isSpanish.choose("Location not listed", "Ubicación no indicada")

    fun fartherThanAMile(isSpanish: Boolean): String =
        isSpanish.choose("Farther than a mile", "A más de una milla")

    /**
     * The receiver being true picks Spanish, so every caller passes English first:
     * isSpanish.choose(en, es) returns es when isSpanish is true.
     */
    private fun Boolean.choose(en: String, es: String): String = if (this) es else en

    /** Every phrase in the chosen language, with sample values where a phrase takes them. */
    fun all(isSpanish: Boolean): List<String> = listOf(
        buttonOff(isSpanish), buttonLocating(isSpanish), buttonOn(isSpanish), turnOff(isSpanish),
        stateOn(isSpanish), stateOff(isSpanish),
        rationaleTitle(isSpanish), rationaleBody(isSpanish), rationaleWhile(isSpanish),
        rationalePrecise(isSpanish), rationalePrivacy(isSpanish), rationaleContinue(isSpanish),
        rationaleNotNow(isSpanish), locating(isSpanish),
    ) + NearMeProblem.entries.map { problem(it, isSpanish) } + listOf(
        openAppSettings(isSpanish), openLocationSettings(isSpanish),
        filterLine(4, 23, isSpanish),
        fartherLine(9, false, isSpanish), fartherLine(9, true, isSpanish),
        fartherLine(1, true, isSpanish),
        emptyDay(isSpanish), emptyUpcoming(isSpanish), emptySaved(isSpanish),
        distance(482.8032, isSpanish), distanceSpoken(482.8032, isSpanish),
        locationNotListed(isSpanish), fartherThanAMile(isSpanish),
    )
}
