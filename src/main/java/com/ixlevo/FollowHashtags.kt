/*
 * Assigns lowercase follow tags to events and converts between user spellings, keys and
 * two-language labels. An event's tags start with its category id. Library ids are added when a
 * pattern matches the accent-stripped title and description in both languages, area ids come from
 * text in the English venue and address, and a daytime or nighttime id comes from the start hour.
 * normalize maps user input to a key, and label maps a key back to display text. available
 * collects tags across a feed and merges in followed keys.
 */
package com.ixlevo

import java.text.Normalizer
import java.util.Locale

/**
 * Followable hashtags: a fixed vocabulary matched against event text, plus
 * category, area and time-of-day tags.
 */
object FollowHashtags {

    /**
     * A Definition with empty patterns is never matched from text; tags() adds such ids only
     * through its own venue and time rules.
     */
    data class Definition(
        /** Lowercase key. */
        val id: String,
        val english: String,
        val spanish: String,
        /** Case-insensitive expressions matched after Unicode diacritics are removed. */
        val patterns: List<String>,
    )

    /**
     * Order matters to normalize, which returns the first entry whose id or either name matches.
     */
    val library: List<Definition> = listOf(
        // Sports and movement
        Definition("biking", "Biking", "Ciclismo", listOf("bik(?:e|es|ing)", "bicycl\\w*", "cycling", "ciclismo")),
        Definition("rollerskating", "RollerSkating", "Patinaje", listOf("roller\\s?skat\\w*", "skating", "patinaje")),
        // Nightlife
        Definition("drag", "Drag", "Drag", listOf("drag", "dragqueen\\w*")),
        Definition("karaoke", "Karaoke", "Karaoke", listOf("karaoke")),
        Definition("openmic", "OpenMic", "MicroAbierto", listOf("open mic", "microfono abierto")),
        Definition("trivia", "Trivia", "Trivia", listOf("trivia")),
        // Music
        Definition("housemusic", "HouseMusic", "MusicaHouse", listOf("house music", "deep house", "tech house", "house djs?")),
        Definition("techno", "Techno", "Techno", listOf("techno")),
        Definition("djs", "DJs", "DJs", listOf("dj", "djs", "dj sets?")),
        Definition("bluegrass", "Bluegrass", "Bluegrass", listOf("bluegrass")),
        Definition("punk", "Punk", "Punk", listOf("punk", "post-punk")),
        Definition("jazz", "Jazz", "Jazz", listOf("jazz")),
        Definition("hiphop", "HipHop", "HipHop", listOf("hip[ -]?hop")),
        // Sports
        Definition("watchparty", "WatchParty", "VerElPartido", listOf("watch part(?:y|ies)", "reunion para ver")),
        Definition("soccer", "Soccer", "Futbol", listOf("soccer", "futbol", "usa.{0,12}mexico", "estados unidos.{0,12}mexico")),
        Definition("wrestling", "Wrestling", "LuchaLibre", listOf("wrestling", "lucha libre")),
        // Wellness, dance, comedy and visual art
        Definition("yoga", "Yoga", "Yoga", listOf("yoga")),
        Definition("salsa", "Salsa", "Salsa", listOf("salsa dancing", "salsa night", "salsa class")),
        Definition("bachata", "Bachata", "Bachata", listOf("bachata")),
        Definition("comedy", "Comedy", "Comedia", listOf("comedy", "stand[ -]?up", "comedia")),
        Definition("arthop", "ArtHop", "ArtHop", listOf("art[ -]?hop")),
        Definition("painting", "Painting", "Pintura", listOf("paint night", "painting", "pintura")),
        Definition("workshop", "Workshop", "Taller", listOf("workshop", "taller")),
        // Other formats
        Definition("market", "Market", "Mercado", listOf("market", "mercado", "swap meet")),
        Definition("popup", "PopUp", "PopUp", listOf("pop[ -]?up")),
        Definition("allages", "AllAges", "TodasLasEdades", listOf("all ages", "todas las edades")),
        // Time-of-day tags, derived solely from the event's local start time
        Definition("daytime", "Daytime", "DeDia", emptyList()),
        Definition("nighttime", "Nighttime", "DeNoche", emptyList()),
        // City areas, derived from the venue and address
        Definition("towerdistrict", "TowerDistrict", "DistritoTower", emptyList()),
        Definition("downtownfresno", "DowntownFresno", "CentroDeFresno", emptyList()),
        Definition("clovis", "Clovis", "Clovis", emptyList()),
    )

    // Integration helpers

    private fun categoryOf(id: String): Category? =
        Category.entries.firstOrNull { it.id.lowercase(Locale.ROOT) == id }

    /** English and Spanish display names for each category. */
    private val categoryNames: Map<Category, Pair<String, String>> = mapOf(
        Category.ELECTRONIC to ("EDM" to "EDM"),
        Category.LATIN_MUSIC to ("Dance" to "Baile"),
        Category.LIVE_MUSIC to ("Live music" to "Música en vivo"),
        Category.ARTS to ("Arts" to "Arte"),
        Category.FIESTAS to ("Festivals" to "Festivales"),
        Category.PARTIES to ("Parties" to "Fiestas"),
        Category.FOOD to ("Food" to "Comida"),
        Category.CIVIC to ("Community" to "Comunidad"),
        Category.HEALTH to ("Wellness" to "Bienestar"),
        Category.FAMILY_YOUTH to ("Family" to "Familia"),
        Category.CRUISING to ("Cars" to "Autos"),
        Category.CYCLING to ("Cycling" to "Ciclismo"),
        Category.SPORTING to ("Sports" to "Deportes"),
        Category.UNCATEGORIZED to ("Other" to "Otros"),
    )

    /**
     * After NFD decomposition accents become separate nonspacing marks, so removing them turns
     * "Música" into "Musica".
     */
    private val MARKS = Regex("\\p{Mn}+")
    /**
     * Allows only letters, digits and underscores across the whole key, so hyphens, spaces and '#'
     * fail.
     */
    private val KEY_CHARS = Regex("^[\\p{L}\\p{N}_]+$")

    internal fun stripMarks(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(MARKS, "")

    /** Maps any human spelling to a lowercase key, or null when it is not a valid key. */
    fun normalize(value: String): String? {
        // Trims whitespace, then '#' from both ends, then removes inner spaces; for example
        // "#Música en vivo" becomes "musicaenvivo".
        val simple = stripMarks(value.trim().trim('#'))
            .lowercase(Locale.ROOT)
            .replace(" ", "")
        // Compares against the id, the lowercased English name and the accent-stripped lowercased
        // Spanish name; for example "#MicroAbierto" becomes "microabierto" and returns "openmic".
        val matched = library.firstOrNull { item ->
            item.id == simple ||
                item.english.lowercase(Locale.ROOT) == simple ||
                stripMarks(item.spanish).lowercase(Locale.ROOT) == simple
        }
        if (matched != null) return matched.id
        // A hyphenated spelling such as "open-mic" is retried against ids only, without hyphens,
        // giving "openmic".
        if ('-' in simple) {
            val withoutMarks = simple.replace("-", "")
            library.firstOrNull { it.id == withoutMarks }?.let { return it.id }
        }
        // Category ids are accepted as keys too.
        categoryOf(simple.replace("-", ""))?.let { return it.id.lowercase(Locale.ROOT) }
        // An unknown key is still accepted if it passes the length and character rule. Empty input
        // or an unknown hyphenated key such as "foo-bar" returns null.
        if (simple.isEmpty() || simple.length > 48 || !KEY_CHARS.matches(simple)) return null
        return simple
    }

    /** Display label with a leading hash, in either language. */
    fun label(id: String, spanish: Boolean): String {
        // Categories are checked before the library, so a key that is also a category id gets the
        // category name.
        categoryOf(id)?.let { category ->
            val names = categoryNames.getValue(category)
            return "#" + if (spanish) names.second else names.first
        }
        library.firstOrNull { it.id == id }?.let {
            return "#" + if (spanish) it.spanish else it.english
        }
        // An unknown key is shown as "#" followed by the raw key.
        return "#$id"
    }

    /** Every tag is shown except "ticketed". */
    fun isVisible(id: String): Boolean = id != "ticketed"

    // Deterministic matching

    private val expressions: List<Pair<String, List<Regex>>> =
        library.filter { it.patterns.isNotEmpty() }.map { item ->
            item.id to item.patterns.map { pattern ->
                Regex(
                    "(?<![\\p{L}\\p{N}])(?:" + pattern + ")(?![\\p{L}\\p{N}])",
                    RegexOption.IGNORE_CASE,
                )
            }
        }

    /** Start hour from the start time's first two digits, else from the start date in the Fresno zone. */
    private fun startHour(e: Event): Int? {
        // "19:30" gives 19. "7:30" gives "7:", which fails to parse, so the start date is used
        // instead.
        e.startTime?.take(2)?.toIntOrNull()?.let { return it }
        return e.startDate?.atZone(fresnoZone)?.hour
    }

    /** Lowercase tags for one event. Pure and deterministic. */
    fun tags(e: Event): Set<String> {
        // The category id is always present, even when no text matches.
        val result = mutableSetOf(e.category.id.lowercase(Locale.ROOT))

        // Fields are joined with spaces so the lookarounds in expressions see a boundary where one
        // field ends and the next begins.
        val text = stripMarks(
            listOf(e.title.english, e.title.spanish, e.description.english, e.description.spanish)
                .joinToString(" "),
        )
        // Each pattern is wrapped so that no letter or digit may touch it on either side; "dj"
        // does not match inside "adjust". "Deep House DJ set" adds both housemusic and djs.
        for ((id, patterns) in expressions) {
            if (patterns.any { it.containsMatchIn(text) }) result.add(id)
        }

        // Uses only the English venue and address. The checks are plain substring tests, so
        // "fulton st," needs the trailing comma.
        val location = (e.venue.english + " " + e.address.english).lowercase(Locale.ROOT)
        if (location.contains("tower district") || location.contains("tower taproom")) {
            result.add("towerdistrict")
        }
        if (location.contains("downtown fresno") || location.contains("fulton street") ||
            location.contains("fulton st,")
        ) {
            result.add("downtownfresno")
        }
        // CLOVIS has no case flag, which works because location is already lowercased.
        if (CLOVIS.containsMatchIn(location)) result.add("clovis")

        // Hours 6 to 17 are daytime, so 18 and 5 are both nighttime. An hour outside 0 to 23, such
        // as one parsed from "99", adds neither tag.
        startHour(e)?.let { hour ->
            if (hour in 0..23) result.add(if (hour in 6..17) "daytime" else "nighttime")
        }
        // No library, area or time id is "ticketed", so this filter can only drop the category id.
        return result.filterTo(mutableSetOf()) { isVisible(it) }
    }

    /**
     * This is declared after tags(), but object initialization sets it before any outside call can
     * reach tags().
     */
    private val CLOVIS = Regex("\\bclovis\\b")

    /** Visible tags found in the feed plus every followed tag, sorted. */
    fun available(feed: ManagedFeed, followed: Set<String>): List<String> {
        val discovered = mutableSetOf<String>()
        for (e in feed.events) discovered.addAll(tags(e))
        // Followed keys stay listed even if no event carries them, and they are not re-normalized.
        // Sorting is by key, not by label.
        return (discovered + followed).filter(::isVisible).sorted()
    }
}
