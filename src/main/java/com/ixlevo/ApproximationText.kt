/*
 * Gives the Spanish or English caption for an approximate map pin, or its shorter context label,
 * depending on the spanish flag.
 */
package com.ixlevo

object ApproximationText {
    fun pin(spanish: Boolean): String =
        if (spanish) "Pin aproximado del lugar/referencia — no es la entrada exacta"
        else "Approximate venue/reference pin — not an exact event entrance"

    fun context(spanish: Boolean): String =
        if (spanish) "Lugar/punto de referencia aproximado" else "Approximate venue/reference point"
}
