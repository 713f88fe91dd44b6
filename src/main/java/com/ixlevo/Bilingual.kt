package com.ixlevo

/** A text in English and in Spanish. */
data class Bilingual(val english: String, val spanish: String) {
    /**
     * The parameter shadows the property, so this.spanish names the Spanish text.
     */
    fun text(spanish: Boolean): String = if (spanish) this.spanish else english
}
