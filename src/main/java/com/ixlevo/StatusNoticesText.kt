/*
 * Picks the Spanish or English refresh wording from a single flag.
 */
package com.ixlevo

// Localised refresh strings.
internal object StatusNoticesText {
    /**
     * The ellipsis is one character, not three dots.
     */
    fun refreshing(spanish: Boolean): String = if (spanish) "Actualizando…" else "Refreshing…"

    fun refresh(spanish: Boolean): String = if (spanish) "Actualizar" else "Refresh"
}
