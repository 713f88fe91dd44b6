package com.ixlevo

/**
 * Every user-facing string the follows feature contributes, in one place. Nothing here computes
 * a result, it only picks the words. Each takes `spanish` so the caller decides the language.
 */
object FollowText {
    // The followed feed.
    fun feedHeading(spanish: Boolean): String =
        translate(spanish, "From what you follow", "De lo que sigues")

    /**
     * The general empty-feed message names all three kinds of follow: hashtag, organizer and
     * venue.
     */
    fun feedEmpty(spanish: Boolean): String =
        translate(
            spanish,
            "Follow a hashtag, an organizer or a venue and their next listings show up here.",
            "Sigue un hashtag, un organizador o un lugar y sus pr\u00F3ximos eventos aparecen aqu\u00ED.",
        )

    /**
     * The same empty-feed message as feedEmpty, but it names hashtags alone.
     */
    fun feedEmptyHashtagsOnly(spanish: Boolean): String =
        translate(
            spanish,
            "Follow a hashtag and its next listings show up here.",
            "Sigue un hashtag y sus pr\u00F3ximos eventos aparecen aqu\u00ED.",
        )

    fun venueYouFollow(spanish: Boolean): String =
        translate(spanish, "venue you follow", "lugar que sigues")

    /**
     * Starts with a space, a middle dot and a space, and ends with a space. It is meant to be
     * joined between the preceding text and a value that follows it.
     */
    fun nextVisible(spanish: Boolean): String =
        translate(spanish, " \u00B7 Next visible: ", " \u00B7 Pr\u00F3xima fecha visible: ")

    // The hashtag sub-page.
    fun hashtagsHeading(spanish: Boolean): String =
        translate(spanish, "Hashtags", "Hashtags")

    /** The word next to the number of hashtags you follow. */
    fun free(spanish: Boolean): String =
        translate(spanish, "free", "gratis")

    /**
     * The empty-state line for the hashtag list.
     */
    fun noHashtags(spanish: Boolean): String =
        translate(spanish, "No hashtags followed yet.", "Todav\u00EDa no sigues hashtags.")

    /**
     * One string gives both the current state and the action. The tag is inserted as given, with
     * no # added here. followingOrganizer, by contrast, does prepend @.
     */
    fun followingHashtag(tag: String, spanish: Boolean): String =
        translate(spanish, "Following $tag. Stop following", "Siguiendo $tag. Dejar de seguir")

    fun browseHashtags(spanish: Boolean): String =
        translate(spanish, "Browse hashtags", "Explorar hashtags")

    /**
     * Inserts the tag verbatim, the same way as followingHashtag.
     */
    fun followHashtag(tag: String, spanish: Boolean): String =
        translate(spanish, "Follow $tag", "Seguir $tag")

    // Toggle and button labels.
    fun on(spanish: Boolean): String = translate(spanish, "On", "Activado")

    fun off(spanish: Boolean): String = translate(spanish, "Off", "Desactivado")

    fun done(spanish: Boolean): String = translate(spanish, "Done", "Listo")

    // Organizers and venues, and the Extras gate over them.
    fun organizersHeading(spanish: Boolean): String =
        translate(spanish, "Organizers and venues", "Organizadores y lugares")

    /**
     * Both languages use the same word, but it still goes through translate like every other
     * label.
     */
    fun extra(spanish: Boolean): String = translate(spanish, "Extra", "Extra")

    fun followFromEvent(spanish: Boolean): String =
        translate(
            spanish,
            "Follow an organizer or a venue from an event's page.",
            "Sigue a un organizador o un lugar desde la p\u00E1gina de un evento.",
        )

    /**
     * The ellipsis is a single character, not three dots.
     */
    fun checking(spanish: Boolean): String =
        translate(spanish, "Checking Extras\u2026", "Comprobando los Extras\u2026")

    fun betaPreview(spanish: Boolean): String =
        translate(
            spanish,
            "Beta preview: organizer and venue follows are on for testing only.",
            "Vista previa beta: seguir organizadores y lugares est\u00E1 activo solo para pruebas.",
        )

    /**
     * hasEntries picks the longer text, which says the existing follows are kept paused and can be
     * removed for free. For example, inactive(true, false) ends with "removing one is free.
     * Hashtags stay free." With false, only the Extras gate and the free hashtags are mentioned.
     */
    fun inactive(hasEntries: Boolean, spanish: Boolean): String =
        if (hasEntries) {
            translate(
                spanish,
                "Following organizers and venues comes with Extras. Yours are kept here, paused; removing one is free. Hashtags stay free.",
                "Seguir organizadores y lugares viene con los Extras. Los tuyos se conservan aqu\u00ED, en pausa; quitarlos es gratis. Los hashtags siguen gratis.",
            )
        } else {
            translate(
                spanish,
                "Following organizers and venues comes with Extras. Hashtags stay free.",
                "Seguir organizadores y lugares viene con los Extras. Los hashtags siguen gratis.",
            )
        }

    /**
     * The same hasEntries split as inactive. Only the true branch says the follows are paused and
     * match new events again when Extras returns.
     */
    fun lapsed(hasEntries: Boolean, spanish: Boolean): String =
        if (hasEntries) {
            translate(
                spanish,
                "Extras ended, so these are paused. They're kept and match new events again when Extras is back. Removing one is free.",
                "Los Extras terminaron, as\u00ED que estos est\u00E1n en pausa. Se conservan y vuelven a coincidir con eventos nuevos cuando regresen los Extras. Quitarlos es gratis.",
            )
        } else {
            translate(
                spanish,
                "Extras ended. Following organizers and venues comes with Extras; hashtags stay free.",
                "Los Extras terminaron. Seguir organizadores y lugares viene con los Extras; los hashtags siguen gratis.",
            )
        }

    /**
     * Takes no hasEntries, so it always speaks of "these" as paused.
     */
    fun restoreFailed(spanish: Boolean): String =
        translate(
            spanish,
            "Extras couldn't be restored, so these stay paused. They're kept; try restoring purchases again.",
            "No se pudieron restaurar los Extras, as\u00ED que estos siguen en pausa. Se conservan; vuelve a intentar restaurar las compras.",
        )

    /**
     * The visible line uses a middle dot as a separator.
     */
    fun pausedLine(spanish: Boolean): String =
        translate(spanish, "Paused \u00B7 not matching new events", "En pausa \u00B7 no coincide con eventos nuevos")

    /**
     * The spoken version of pausedLine: it puts "Extra" in front and uses commas instead of the
     * middle dot.
     */
    fun pausedSpoken(spanish: Boolean): String =
        translate(
            spanish,
            "Extra, paused, not matching new events",
            "Extra, en pausa, no coincide con eventos nuevos",
        )

    fun remove(spanish: Boolean): String = translate(spanish, "Remove", "Quitar")

    /**
     * The inserted name has no prefix added.
     */
    fun removeFree(name: String, spanish: Boolean): String =
        translate(spanish, "Remove $name. Free", "Quitar $name. Gratis")

    fun following(spanish: Boolean): String = translate(spanish, "Following", "Siguiendo")

    /**
     * Prepends @ to the handle, so the caller passes the handle without it.
     */
    fun followingOrganizer(handle: String, spanish: Boolean): String =
        translate(spanish, "Following @$handle. Stop following", "Siguiendo a @$handle. Dejar de seguir")

    /**
     * The venue name is inserted after "the venue" with no prefix.
     */
    fun followingVenue(name: String, spanish: Boolean): String =
        translate(spanish, "Following the venue $name. Stop following", "Siguiendo el lugar $name. Dejar de seguir")

    fun seeExtras(spanish: Boolean): String = translate(spanish, "See the extras", "Ver los extras")

    /**
     * The spoken form adds what the extras are for, which the short visible label leaves out.
     */
    fun seeExtrasSpoken(spanish: Boolean): String =
        translate(
            spanish,
            "See the extras for organizer and venue follows",
            "Ver los extras para seguir organizadores y lugares",
        )

    /** The gate's status line for a [state]; `null` when there's nothing to say (active). */
    fun status(state: FollowExtrasState, hasEntries: Boolean, spanish: Boolean): String? =
        when (state) {
            // ACTIVE returns null, so the caller gets no status line to show. The when has no
            // else, so adding a FollowExtrasState value stops compilation until it is mapped here.
            FollowExtrasState.ACTIVE -> null
            FollowExtrasState.RESOLVING -> checking(spanish)
            FollowExtrasState.BETA_PREVIEW -> betaPreview(spanish)
            FollowExtrasState.RESTORE_FAILED -> restoreFailed(spanish)
            // Only LAPSED and INACTIVE pass hasEntries on. The other states ignore it.
            FollowExtrasState.LAPSED -> lapsed(hasEntries, spanish)
            FollowExtrasState.INACTIVE -> inactive(hasEntries, spanish)
        }

    // The nudges on saved events.
    fun savedHidden(spanish: Boolean): String =
        translate(
            spanish,
            "Hidden from Events. Show it again in Settings \u2192 Hidden and muted.",
            "Oculto en Eventos. Vuelve a mostrarlo en Ajustes \u2192 Ocultos y silenciados.",
        )

    /**
     * Points to the same settings page as savedHidden, by the same name that hiddenAndMuted
     * returns.
     */
    fun savedMuted(spanish: Boolean): String =
        translate(
            spanish,
            "Muted in Events. Unmute it in Settings \u2192 Hidden and muted.",
            "Silenciado en Eventos. Deja de silenciarlo en Ajustes \u2192 Ocultos y silenciados.",
        )

    /**
     * Its text must match the page name quoted inside savedHidden and savedMuted, or those nudges
     * point to a label that does not exist.
     */
    fun hiddenAndMuted(spanish: Boolean): String =
        translate(spanish, "Hidden and muted", "Ocultos y silenciados")

    /**
     * Any false value, not just English-language settings, yields the English string.
     */
    private fun translate(spanish: Boolean, en: String, es: String): String =
        if (spanish) es else en
}
