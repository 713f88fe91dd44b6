package com.ixlevo

import java.text.Normalizer
import java.util.Locale
import java.lang.Math.rint

/**
 * Normalized keys for organizer follows, venue follows and venue mutes.
 */
object FollowKeys {
    /**
     * Followed organizer keys may contain only lowercase letters, digits, dots and underscores.
     */
    private val ORGANIZER_CHARS = Regex("^[a-z0-9._]+$")

    // Folded venue/address strings that map straight to a canonical place key.
    private val aliases = mapOf(
        "maarte" to "1424 fulton st",
        "maarte 1424 fulton st fresno" to "1424 fulton st")

    private val streetWords = mapOf(
        "street" to "st", "avenue" to "ave", "av" to "ave", "boulevard" to "blvd",
        "road" to "rd", "drive" to "dr", "lane" to "ln", "court" to "ct", "place" to "pl",
        "north" to "n", "south" to "s", "east" to "e", "west" to "w")

    /**
     * Takes the house number (up to 6 digits) and the shortest street text that ends before a city
     * or state word, or at the end of the text.
     */
    private val STREET = Regex("""\b(\d{1,6})\s+([a-z0-9 ]+?)(?:\s+(?:fresno|clovis|ca)\b|$)""")
    private val NON_KEY = Regex("[^a-z0-9]+")

    private val vagueNames = setOf(
        "", "fresno", "clovis", "venue", "venue to confirm",
        "location to confirm", "unknown", "tba", "tbd")

    /** The event's source profile, unless it is blank or the app's own profile. */
    fun publicOrganizerProfile(e: Event): String? {
        val profile = e.sourceProfile ?: return null
        val handle = profile.trim { it.isWhitespace() || it == '@' }
        if (handle.isEmpty() || handle.lowercase() == "fultongrid") return null
        return profile
    }

    fun organizerKey(value: String?): String? {
        if (value == null) return null
        // The '@' is trimmed after lowercasing, so " @Foo " gives "foo".
        val key = value.trim().lowercase().trim('@')
        if (key.isEmpty() || key == "fultongrid") return null
        return if (ORGANIZER_CHARS.matches(key)) key else null
    }

    fun fold(text: String): String {
        // NFKD splits accented letters so their marks can be dropped: "Café-Bar!" folds to "cafe
        // bar".
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD)
        return decomposed.replace(Regex("\\p{Mn}+"), "")
            .lowercase()
            .split(NON_KEY)
            .filter(String::isNotEmpty)
            .joinToString(" ")
    }

    fun streetKey(text: String): String? {
        val m = STREET.find(fold(text)) ?: return null
        val parts = ArrayList<String>()
        for (part in m.groupValues[2].split(" ").filter(String::isNotEmpty)) {
            val word = streetWords[part] ?: part
            // Units/suites and the first post-street numeric token (ZIP in
            // combined address lines) are not part of the place identity.
            if (word in setOf("suite", "ste", "unit")) {
                if (parts.isNotEmpty()) break
                continue
            }
            // A number is dropped only after a street word: "1424 Fulton Street Suite 5 Fresno CA
            // 93721" gives "1424 fulton st".
            if (parts.isNotEmpty() && word.all { it in '0'..'9' }) break
            parts.add(word)
        }
        return "${m.groupValues[1]} ${parts.joinToString(" ")}".trim()
    }

    /** Stable place identity for "this place" rules (follow pin + muting). */
    fun placeKey(e: Event): String? {
        // The address is tried before the venue name, and an alias before street parsing.
        for (raw in listOf(e.address.english, e.venue.english)) {
            if (raw.isEmpty()) continue
            aliases[fold(raw)]?.let { return it }
            streetKey(raw)?.let { return it }
        }
        val lat = e.latitude ?: return null
        val lon = e.longitude ?: return null
        // Coordinates snap to the nearest multiple of 0.00067, so nearby points in one cell share
        // a key.
        return "coord %.4f %.4f".format(Locale.US, rint(lat / 0.00067) * 0.00067,
            rint(lon / 0.00067) * 0.00067)
    }

    /** Mute key for a named venue at a street-derived place; null for coordinate-only places or vague names. */
    fun venueMuteTarget(e: Event): String? {
        // Coordinate-only places never get a venue mute.
        val address = placeKey(e)?.takeUnless { it.startsWith("coord ") } ?: return null
        val nameFold = fold(EventDisplayText.place(e.venue.english))
        // A name that folds to an empty string is vague too.
        if (nameFold in vagueNames) return null
        return "venue:$address|$nameFold"
    }
}
