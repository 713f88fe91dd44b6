package com.ixlevo

import java.net.URLEncoder
import java.time.Instant

/// Pure text/URL assembly for native sharing. No Android dependency.
object Sharing {
    /**
     * The link host follows the language. The path is always the event id, and any occurrence goes
     * in a query parameter.
     */
    fun url(
        event: Event,
        spanish: Boolean,
        occurrence: String? = null,
    ): String {
        val host = if (spanish) "eventos.example" else "events.example"
        val base = "https://$host/events/${event.id}"
        // The share link only carries an occurrence when there is one to
        // carry: a recurring event, or a dated one with additional dates.
        val expandable =
            event.recurrence != null ||
                !event.review?.additionalDateKeys.isNullOrEmpty()
        // An occurrence is attached only when the event can have one and validShareOccurrence
        // accepts it. Otherwise the link points at the event as a whole.
        return if (occurrence != null && expandable && event.validShareOccurrence(occurrence)) {
            "$base?occurrence=$occurrence"
        } else {
            base
        }
    }

    fun text(
        event: Event,
        spanish: Boolean,
        now: Instant,
        // The occurrence being shared; ignored unless the event matches it.
        day: String? = null,
        // Picks the opening invitation line.
        invitationIndex: Int = 0,
    ): String {
        val venue = EventDisplayText.place(event.venue.text(spanish))
        val address = EventDisplayText.place(event.address.text(spanish))
        // A day that does not match the event is dropped here, so the rest of the text falls back
        // to the event's own dates.
        val shownDay = day?.takeIf { event.matchesDay(it, now) }
        val lines = mutableListOf<String>()
        lines += Invitation.text(invitationIndex, spanish)
        lines += "${event.title.text(spanish)}${if (spanish) " en " else " at "}$venue"
        // Recurring events and spans continuing from the shown day use the
        // event's own date text; otherwise the shown day's label.
        val continuing = shownDay != null && event.continuesFrom(shownDay, now) != null
        val when_ =
            if (shownDay == null || event.recurrence != null || continuing) {
                event.dateText(spanish, now, relative = false)
            } else {
                dayLabel(shownDay, spanish, fresnoToday(now), weekday = false)
            }
        val occurrence = event.timeText(shownDay, spanish, now, continuation = false)
        lines += "${if (spanish) "Cuándo: " else "When: "}$when_ • $occurrence"
        // The address line is skipped when it repeats the venue, or when the venue already holds a
        // ", <number> " street part, as in "Hall, 120 Main St".
        if (address != venue && !Regex(""",\s*\d{1,6}\s+""").containsMatchIn(venue)) {
            lines += address
        }
        // A kind shown as unlisted leaves the admission line out.
        val admission = event.admission.takeIf { displayKind(it) != "unlisted" }
        if (admission != null) lines += admissionLine(admission, spanish)
        lines += url(event, spanish, shownDay)
        // Source credit, when the event has one; a blank line is dropped below.
        event.discoveryCredit?.let { credit ->
            lines +=
                (if (spanish) "Descubierto en Valley Echoes: " else "Discovered through Valley Echoes: ") +
                credit.url
        }
        // Blank entries are dropped, such as an empty invitation or an empty address, so no empty
        // lines reach the shared text.
        return lines.filter { it.isNotBlank() }.joinToString("\n")
    }

    // Admission text that marks a free kind as only assumed.
    private val assumedFree =
        Regex("""(?i)(pricing assumption|suposici)""")
    // Admission text that is a review note rather than a price.
    private val reviewNote =
        Regex(
            """(?i)(saved source|saved post|retained|assumption|not stated|""" +
                """not printed|not confirmed|not listed|fuente guardada|suposici)""",
        )
    /**
     * Matches text made only of digits, currency signs, punctuation and whitespace. "$5–10"
     * passes, while "Free" or "5 USD" fails because of the letters.
     */
    private val languageNeutral = Regex("""^[\s$€0-9.,:;+–—/()-]*$""")

    /// The kind a listing may display, which is sometimes not the kind that
    /// was decoded: a "free" kind whose text is a pricing assumption shows
    /// as unlisted.
    fun displayKind(admission: Admission?): String? =
        admission?.let {
            // Case-insensitive: "Pricing Assumption" also turns a free kind into unlisted.
            if (it.kind == "free" && assumedFree.containsMatchIn(it.text)) {
                "unlisted"
            } else {
                it.kind
            }
        }

    /// The public label for an admission's displayed kind.
    fun admissionLabel(
        admission: Admission?,
        spanish: Boolean,
    ): String = admissionKindLabel(displayKind(admission), spanish)

    /// The public label for an already-resolved kind; anything unrecognised
    /// reads as not listed.
    fun admissionKindLabel(
        kind: String?,
        spanish: Boolean,
    ): String {
        // Both labels are built and the language picks one, so any new kind needs a branch in
        // each.
        val en =
            when (kind) {
                "free" -> "Free"
                "conditionalFree" -> "Free with conditions"
                "paid" -> "Paid"
                else -> "Admission not listed"
            }
        val es =
            when (kind) {
                "free" -> "Gratis"
                "conditionalFree" -> "Gratis con condiciones"
                "paid" -> "Con costo"
                else -> "Entrada no indicada"
            }
        return if (spanish) es else en
    }

    /// Public admission detail, withheld unless it is language-neutral and
    /// not a review note.
    fun admissionText(
        admission: Admission,
        spanish: Boolean,
        forShare: Boolean,
    ): String? {
        val raw = admission.text.trim()
        // Checked first because an empty string would otherwise match languageNeutral.
        if (raw.isEmpty()) return null
        // Returns the trimmed text, for example "$10". Any text with letters is withheld.
        return if (languageNeutral.matches(raw) && !reviewNote.containsMatchIn(raw)) raw else null
    }

    fun admissionLine(
        admission: Admission,
        spanish: Boolean,
    ): String =
        listOfNotNull(
            admissionLabel(admission, spanish),
            admissionText(admission, spanish, forShare = true),
        ).joinToString(" · ")

    /**
     * True for "123 Main St". False for "Main St" (no leading number), "0" (no letter), and
     * anything with a link or a placeholder such as "TBA".
     */
    fun isStreetAddress(raw: String): Boolean {
        val v = raw.trim()
        return v.isNotEmpty() &&
            v.length <= 300 &&
            Regex("""^\d{1,6}\s+.*\p{L}""").containsMatchIn(v) &&
            !Regex("""(?i)(https?://|\b(tbd|tba|unknown|unconfirmed|por confirmar)\b)""")
                .containsMatchIn(v)
    }

    fun directionsUri(
        event: Event,
        spanish: Boolean,
    ): String? {
        val venue =
            EventDisplayText.place(event.venue.text(spanish)).replace("(", "").replace(")", "")
        if (event.latitude != null && event.longitude != null) {
            val lat = event.latitude
            val lon = event.longitude
            val label = enc(venue)
            // The 0,0 centre is ignored once q carries coordinates, and the text in parentheses
            // becomes the pin label.
            return "geo:0,0?q=$lat,$lon($label)"
        }
        val address = EventDisplayText.place(event.address.text(spanish))
        // Without coordinates or a street address, no directions link is offered and null is
        // returned.
        return if (isStreetAddress(address)) "geo:0,0?q=${enc(address)}" else null
    }

    /**
     * URLEncoder uses form encoding, where spaces become "+". A literal "+" is already "%2B", so
     * this replace only rewrites spaces to %20.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
