/*
 * Fixed set of event categories, each with a string id and English and Spanish labels. label
 * chooses the language, and of maps an id back to its category, falling back to UNCATEGORIZED.
 */
package com.ixlevo

/**
 * of matches these id strings exactly, so renaming one makes the old id resolve to UNCATEGORIZED.
 */
enum class Category(val id: String, val english: String, val spanish: String) {
    ELECTRONIC("electronic", "EDM, raves & DJs", "EDM, raves y DJs"),
    LATIN_MUSIC("latinMusic", "Latin music & dance", "Música latina y baile"),
    LIVE_MUSIC("liveMusic", "Live music & performance", "Música en vivo y espectáculos"),
    ARTS("arts", "Arts & culture", "Arte y cultura"),
    FIESTAS("fiestas", "Festivals & street fairs", "Festivales y ferias callejeras"),
    PARTIES("parties", "Parties & socials", "Fiestas y convivios"),
    FOOD("food", "Food & open markets", "Gastronomía y mercados"),
    CIVIC("civic", "Civic & mutual aid", "Alcance cívico y apoyo mutuo"),
    HEALTH("health", "Health & wellness", "Salud y bienestar"),
    FAMILY_YOUTH("familyYouth", "Family & youth", "Familia y juventud"),
    CRUISING("cruising", "Cruising & car culture", "Cruising y cultura de autos"),
    CYCLING("cycling", "Cycling & active transit", "Ciclismo y movilidad activa"),
    SPORTING("sporting", "Sporting events", "Eventos deportivos"),
    UNCATEGORIZED("uncategorized", "Uncategorized", "Sin categoría");

    /** Localized display label. */
    fun label(spanish: Boolean): String = if (spanish) this.spanish else english

    /**
     * of scans entries in declaration order and compares case-sensitively, so "Food" yields
     * UNCATEGORIZED while "food" yields FOOD.
     */
    companion object {
        /** Category id -> value; unknown ids degrade to [UNCATEGORIZED]. */
        fun of(id: String): Category = entries.firstOrNull { it.id == id } ?: UNCATEGORIZED
    }
}
