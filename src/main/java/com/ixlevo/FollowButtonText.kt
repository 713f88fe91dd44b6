/*
 * Builds English or Spanish strings for follow buttons, the time-window value, the explanation
 * sheet and Extras status notes. Each function chooses between two fixed strings through the
 * private localized helper. Callers pass the spanish flag on every call, and nothing is cached or
 * shared between calls.
 */
package com.ixlevo

/**
 * Localized copy for organizer follows, venue follows and the time window value,
 * with the Extras wording kept in one place.
 */
object FollowButtonText {
    /**
     * Begins with a space and a middle dot so it reads as a trailing tag on an existing label.
     */
    const val EXTRA_SUFFIX = " · Extra"

    /**
     * The handle is inserted verbatim after @, so a p that already starts with @ is shown with
     * two.
     */
    fun followOrganizer(p: String, spanish: Boolean): String =
        localized(spanish, "Follow @$p", "Seguir a @$p")

    fun followingOrganizer(p: String, spanish: Boolean): String =
        localized(spanish, "Following @$p", "Siguiendo a @$p")

    fun followVenue(spanish: Boolean): String =
        localized(spanish, "Follow this venue", "Seguir este lugar")

    fun followingVenue(spanish: Boolean): String =
        localized(spanish, "Following this venue", "Siguiendo este lugar")

    /**
     * Has the same leading space and middle dot as EXTRA_SUFFIX, so it can be appended directly to
     * a following title.
     */
    fun pausedSuffix(spanish: Boolean): String = localized(spanish, " · paused", " · en pausa")

    /** Time-window value: On / Paused / Off. */
    fun value(on: Boolean, active: Boolean, spanish: Boolean): String {
        // Checked in order: on and active gives On, on alone gives Paused, active alone gives Off,
        // and neither gives the Extra-tagged Off; for example, on=false and active=false in
        // Spanish yields "Desactivado, Extra".
        if (on && active) return localized(spanish, "On", "Activado")
        if (on) return localized(spanish, "Paused", "En pausa") // already on, waiting on Extras
        if (active) return localized(spanish, "Off", "Desactivado")
        return localized(spanish, "Off, Extra", "Desactivado, Extra")
    }

    /**
     * Only Venue reuses the venue button text; every other subject gets the organizer sheet title.
     */
    fun sheetTitle(subject: FollowSubject, spanish: Boolean): String =
        if (subject == FollowSubject.Venue) {
            followVenue(spanish)
        } else {
            localized(spanish, "Follow an organizer", "Seguir a un organizador")
        }

    fun explain(spanish: Boolean): String = localized(
        spanish,
        "Following organizers and venues is an Extra: their new events join From what you follow on the You tab. Hashtags stay free to follow, and every event, venue and organizer stays free to browse.",
        "Seguir organizadores y lugares es un Extra: sus eventos nuevos se suman a De lo que sigues en la pestaña Tú. Seguir hashtags sigue siendo gratis, y todos los eventos, lugares y organizadores se pueden ver gratis.",
    )

    fun keptPaused(spanish: Boolean): String = localized(
        spanish,
        "You follow this already. It's kept, paused · not matching new events, until Extras is active.",
        "Ya lo sigues. Se conserva, en pausa · no coincide con eventos nuevos, hasta que los Extras estén activos.",
    )

    fun activeAgain(spanish: Boolean): String = localized(
        spanish,
        "Extras is active: this follow matches new events again.",
        "Los Extras están activos: este seguimiento vuelve a coincidir con eventos nuevos.",
    )

    fun lapsed(spanish: Boolean): String = localized(
        spanish,
        "Extras ended. Follows you kept stay listed in You and match again when Extras is back.",
        "Los Extras terminaron. Los seguimientos que conservas siguen en Tú y vuelven a coincidir cuando regresen los Extras.",
    )

    fun restoreFailed(spanish: Boolean): String = localized(
        spanish,
        "Extras couldn't be restored. Try restoring purchases again; your follows are kept.",
        "No se pudieron restaurar los Extras. Vuelve a intentar restaurar las compras; tus seguimientos se conservan.",
    )

    fun inactive(spanish: Boolean): String = localized(
        spanish,
        "Extras support organizer and venue follows. Saved events and hashtag follows stay free.",
        "Los Extras permiten seguir organizadores y lugares. Guardar eventos y seguir hashtags sigue siendo gratis.",
    )

    fun removeFree(spanish: Boolean): String = localized(spanish, "Remove (free)", "Quitar (gratis)")

    /**
     * Returns es when spanish is true and en otherwise; there is no other locale.
     */
    private fun localized(spanish: Boolean, en: String, es: String) =
        if (spanish) es else en
}
