package com.ixlevo

/**
 * Texts of the Saved screen, in English and Spanish.
 */
object SavedListText {
    fun title(spanish: Boolean) = t(spanish, "Saved", "Guardados")
    fun line(spanish: Boolean) =
        t(
            spanish,
            "Kept on this phone, with no account and no sync.",
            "Se queda en este teléfono, sin cuenta ni sincronización.",
        )

    fun noUpcoming(spanish: Boolean) =
        t(
            spanish,
            "No upcoming saved events. Tap Save on an event and it shows up here.",
            "No hay eventos guardados próximos. Toca Guardar en un evento y aparecerá aquí.",
        )

    /**
     * n is shown as given with no singular form, so 1 reads "Past · 1".
     */
    fun past(
        n: Int,
        spanish: Boolean,
    ) = t(spanish, "Past · $n", "Pasados · $n")

    fun expanded(spanish: Boolean) = t(spanish, "Expanded", "Expandido")

    fun collapsed(spanish: Boolean) = t(spanish, "Collapsed", "Contraído")

    /**
     * The leading space is there because this suffix is appended to another text.
     */
    fun pastSuffix(spanish: Boolean) = t(spanish, " • past", " • pasado")

    /**
     * Only n == 1 takes the singular form; 0 and any other count read as plural, e.g. "0 saved
     * events are temporarily unavailable."
     */
    fun unavailable(
        n: Int,
        spanish: Boolean,
    ) = if (n == 1) {
        t(spanish, "1 saved event is temporarily unavailable.", "1 evento guardado no está disponible por ahora.")
    } else {
        t(
            spanish,
            "$n saved events are temporarily unavailable.",
            "$n eventos guardados no están disponibles por ahora.",
        )
    }

    /**
     * Same count rule as unavailable: exactly 1 is singular, anything else plural.
     */
    fun withdrawn(
        n: Int,
        spanish: Boolean,
    ) = if (n == 1) {
        t(spanish, "1 saved event is no longer listed.", "1 evento guardado ya no está publicado.")
    } else {
        t(spanish, "$n saved events are no longer listed.", "$n eventos guardados ya no están publicados.")
    }

    /** Singular or plural label for removing the listed events. */
    fun removeThem(
        n: Int,
        spanish: Boolean,
    ) = if (n == 1) {
        t(spanish, "Remove it", "Quitarlo")
    } else {
        t(spanish, "Remove them", "Quitarlos")
    }

    /**
     * Same count rule: 1 is singular, any other n is plural.
     */
    fun notOffline(
        n: Int,
        spanish: Boolean,
    ) = if (n == 1) {
        t(spanish, "1 saved event isn't in this offline data.", "1 evento guardado no está en estos datos sin conexión.")
    } else {
        t(
            spanish,
            "$n saved events aren't in this offline data.",
            "$n eventos guardados no están en estos datos sin conexión.",
        )
    }

    fun legacyTitle(spanish: Boolean) = t(spanish, "Saved event", "Evento guardado")

    /** A row's state in words; unknown states read as unavailable. */
    fun state(
        state: String,
        spanish: Boolean,
    ): String =
        when (state) {
            "upcoming" -> t(spanish, "Upcoming", "Próximo")
            "muted" -> t(spanish, "Muted", "Silenciado")
            "hidden" -> t(spanish, "Hidden", "Oculto")
            "past" -> t(spanish, "Past", "Pasado")
            "onNow" -> t(spanish, "On now", "En curso")
            else -> t(spanish, "Listing unavailable", "Evento no disponible")
        }

    fun unavailableNote(spanish: Boolean) =
        t(
            spanish,
            "Listing unavailable. It may have ended, moved or been taken down. It stays here until you remove it.",
            "Evento no disponible. Puede que haya terminado, cambiado o que lo hayan quitado. Se queda aquí hasta que lo quites.",
        )

    /**
     * Every text here goes through this: Spanish when the flag is set, English otherwise.
     */
    private fun t(
        spanish: Boolean,
        en: String,
        es: String,
    ) = if (spanish) es else en
}
