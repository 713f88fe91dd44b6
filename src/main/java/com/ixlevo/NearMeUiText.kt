package com.ixlevo

/** Bilingual Near me chrome. */
internal object NearMeUiText {
    /**
     * Same flag convention as NearMeText: false gives English.
     */
    fun done(isSpanish: Boolean): String = if (isSpanish) "Listo" else "Done"
}
