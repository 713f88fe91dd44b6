/*
 * Returns the English or Spanish wording for hiding events and muting organizers or venues, chosen
 * on each call by a boolean flag. Every function goes through t, so the language is decided per
 * string with no locale or resource lookup. A few functions put a caller-supplied handle, venue
 * name or date words into both translations unchanged.
 */
package com.ixlevo

/** Bilingual strings for the hide/mute surfaces. */
internal object MuteText {
    /**
     * Returns es when spanish is true and en otherwise; every public function here depends on this
     * one switch.
     */
    private fun t(spanish: Boolean, en: String, es: String): String = if (spanish) es else en

    fun membershipRequired(spanish: Boolean) = t(spanish,
        "Membership is required to hide events or mute venues. Recovery is always free.",
        "Se necesita una suscripción para ocultar eventos o silenciar lugares. Recuperar siempre es gratis.")
    /**
     * Used instead of hidden when the hide covers only one recurring date, matching
     * oneDateExplanation.
     */
    fun hiddenOneDate(spanish: Boolean) = t(spanish, "Event hidden · one date only", "Evento oculto · solo una fecha")
    fun hidden(spanish: Boolean) = t(spanish, "Event hidden", "Evento oculto")
    fun organizerMuted(spanish: Boolean) = t(spanish, "Organizer muted. Following is kept.", "Organizador silenciado. Se conserva el seguimiento.")
    fun venueMuted(spanish: Boolean) = t(spanish, "Venue muted. Following is kept.", "Lugar silenciado. Se conserva el seguimiento.")
    /**
     * The Others variants differ from hideRemoved and muteRemoved only by telling the user that
     * another exclusion still applies; which one to show is decided by the caller.
     */
    fun hideRemovedOthers(spanish: Boolean) = t(spanish,
        "Hide removed. Another hide or mute still applies; review Hidden and muted.",
        "Se quitó esta ocultación. Aún se aplica otra ocultación o silencio; revisa Ocultos y silenciados.")
    fun hideRemoved(spanish: Boolean) = t(spanish, "Hide removed. The event can appear again when it matches your view.", "Se quitó la ocultación. El evento puede volver a aparecer cuando coincida con tu vista.")
    fun muteRemovedOthers(spanish: Boolean) = t(spanish, "Mute removed. Other hides and mutes still apply.", "Se quitó este silencio. Otras ocultaciones y silencios siguen vigentes.")
    fun muteRemoved(spanish: Boolean) = t(spanish, "Mute removed.", "Se quitó este silencio.")
    /**
     * undone confirms an undo that already happened, while undo is the action label itself.
     */
    fun undone(spanish: Boolean) = t(spanish, "Undone.", "Acción deshecha.")
    fun undo(spanish: Boolean) = t(spanish, "Undo", "Deshacer")
    fun dismiss(spanish: Boolean) = t(spanish, "Dismiss", "Cerrar")

    fun pageTitle(spanish: Boolean) = t(spanish, "Hidden and muted", "Ocultos y silenciados")
    /**
     * The Spanish intro says the choices can be reverted for free rather than repeating the word
     * recovery.
     */
    fun intro(spanish: Boolean) = t(spanish, "Your choices apply on this phone. Recovery is always free.", "Tus opciones se aplican en este teléfono. Puedes revertirlas gratis.")
    fun hiddenEvents(spanish: Boolean) = t(spanish, "Hidden events", "Eventos ocultos")
    fun upcoming(spanish: Boolean) = t(spanish, "Upcoming", "Próximos")
    fun all(spanish: Boolean) = t(spanish, "All", "Todos")
    /**
     * The all flag picks the empty-list message. With all true it simply says there are none. With
     * false, the upcoming view, it points the user to All for past or unavailable listings.
     */
    fun noHidden(all: Boolean, spanish: Boolean) = if (all) t(spanish, "No hidden events.", "No hay eventos ocultos.") else t(spanish, "No upcoming hidden events. Check All for past or unavailable listings.", "No hay eventos próximos ocultos. Consulta Todos para ver eventos pasados o no disponibles.")
    /**
     * Shown for a hide whose listing can no longer be loaded; the entry still offers removal.
     */
    fun listingUnavailable(spanish: Boolean) = t(spanish, "Listing unavailable — you can still remove this hide.", "Evento no disponible: aún puedes quitar esta ocultación.")
    /**
     * Warns that Show again removes only this hide, so the event may stay excluded by a mute.
     */
    fun alsoMuted(spanish: Boolean) = t(spanish, "An organizer or venue mute also applies. Show again removes only this hide.", "También se aplica un silencio de organizador o lugar. Volver a mostrar solo quita esta ocultación.")
    fun showAgain(spanish: Boolean) = t(spanish, "Show again", "Volver a mostrar")
    fun mutedOrganizers(spanish: Boolean) = t(spanish, "Muted organizers", "Organizadores silenciados")
    fun mutedVenues(spanish: Boolean) = t(spanish, "Muted venues", "Lugares silenciados")
    fun none(spanish: Boolean) = t(spanish, "None", "Ninguno")
    fun unmute(spanish: Boolean) = t(spanish, "Unmute", "Dejar de silenciar")
    /**
     * Shown when saved choices come from a newer format that this screen cannot display; the text
     * promises they are left unchanged.
     */
    fun locked(spanish: Boolean) = t(spanish,
        "Your hidden and muted choices were saved by a newer version and can't be shown here. They are kept unchanged.",
        "Tus ocultaciones y silencios se guardaron con una versión más nueva y no se pueden mostrar aquí. Se conservan sin cambios.")

    fun hideOrMute(spanish: Boolean) = t(spanish, "Hide or mute", "Ocultar o silenciar")
    fun hideThisEvent(spanish: Boolean) = t(spanish, "Hide this event", "Ocultar este evento")
    fun muteOrganizer(spanish: Boolean) = t(spanish, "Mute organizer", "Silenciar organizador")
    /**
     * Puts @ before the handle in both languages; muteVenueTarget instead puts the venue name
     * after a colon with no prefix.
     */
    fun muteOrganizerTarget(handle: String, spanish: Boolean) = t(spanish, "Mute organizer · @$handle", "Silenciar organizador · @$handle")
    fun muteVenue(spanish: Boolean) = t(spanish, "Mute venue", "Silenciar lugar")
    fun muteVenueTarget(venue: String, spanish: Boolean) = t(spanish, "Mute venue: $venue", "Silenciar lugar: $venue")
    fun occurrenceExcluded(spanish: Boolean) = t(spanish, "This occurrence is hidden or muted. Recover it in Settings → Hidden and muted.", "Esta fecha está oculta o silenciada. Recupérala en Ajustes → Ocultos y silenciados.")
    /**
     * words is inserted unchanged after Only or Solo, so it must already be in the chosen
     * language; for example words "this Friday" gives "Only this Friday".
     */
    fun onlyDate(words: String, spanish: Boolean) = t(spanish, "Only $words", "Solo $words")
    /**
     * oneDateExplanation and manyDatesExplanation describe the two hide scopes: one recurring date
     * with its duplicates, or a listing where hiding covers every date.
     */
    fun oneDateExplanation(spanish: Boolean) = t(spanish, "Hide this date and its duplicate announcements. Other recurring dates stay visible.", "Oculta esta fecha y sus anuncios duplicados. Las otras fechas recurrentes siguen visibles.")
    fun manyDatesExplanation(spanish: Boolean) = t(spanish, "This listing runs on several dates. Hiding it hides every date.", "Este evento se publica en varias fechas. Al ocultarlo se ocultan todas.")
    /**
     * Shared by organizer and venue mutes; it states that a mute outranks following rather than
     * removing it.
     */
    fun muteExplanation(spanish: Boolean) = t(spanish, "Hide all listings from this exact target across events, search, maps and counts. Following is kept; mute takes precedence.", "Oculta los eventos de este destino en listas, búsquedas, mapas y recuentos. Se conserva el seguimiento; el silencio tiene prioridad.")
    /**
     * Tells the user that exclusions outlive the membership needed to create them, and that
     * removal needs no membership.
     */
    fun keepsWorking(spanish: Boolean) = t(spanish, "Existing exclusions keep working after membership expires. Settings → Hidden and muted lets you recover them for free.", "Las exclusiones existentes siguen vigentes al terminar la suscripción. Ajustes → Ocultos y silenciados permite recuperarlas gratis.")
    fun noVenueTarget(spanish: Boolean) = t(spanish, "No reliable venue target is available.", "No hay un lugar identificado con suficiente certeza.")
    /**
     * Generic failure text covering membership, listing and date availability at once, since it
     * does not say which check failed.
     */
    fun couldNotApply(spanish: Boolean) = t(spanish, "Could not apply this action. Check membership and that this listing and date are still available.", "No se pudo aplicar. Comprueba la suscripción y que el evento y la fecha sigan disponibles.")
    fun cancel(spanish: Boolean) = t(spanish, "Cancel", "Cancelar")
    fun dateUnavailable(spanish: Boolean) = t(spanish, "Date unavailable", "Fecha no disponible")
}
