/*
 * Builds the English or Spanish strings for an about screen, with the boolean flag choosing the
 * language in every function. countLine reads the event list size and the dropped count from a
 * ManagedFeed and joins an event count with an optional note about dropped items. The title,
 * version and explanation are fixed text.
 */
package com.ixlevo

object AboutText {
    fun title(spanish: Boolean): String = if (spanish) "Acerca de los datos" else "About this data"

    /**
     * Only the leading label's word order changes with the language, and the version number after
     * it is shared.
     */
    fun version(spanish: Boolean): String =
        (if (spanish) "Beta Android " else "Android beta ") + "0.5.1 (6)"

    fun countLine(feed: ManagedFeed, spanish: Boolean): String {
        val events = count(feed.events.size, spanish, "event", "events", "evento", "eventos")
        // A dropped count of exactly 1 gets singular wording. Above 1, the number is written into
        // the text, so 3 in English gives " • 3 left out because they failed checks". Zero or a
        // negative count adds nothing.
        val skipped = when {
            feed.dropped == 1 -> if (spanish) " • 1 omitido por no pasar las revisiones" else " • 1 left out because it failed checks"
            feed.dropped > 1 -> if (spanish) " • ${feed.dropped} omitidos por no pasar las revisiones" else " • ${feed.dropped} left out because they failed checks"
            else -> ""
        }
        return events + skipped
    }

    fun explanation(spanish: Boolean): String = if (spanish)
        "Los eventos vienen de la lista pública de Rueda Fulton. La app busca actualizaciones al iniciar y cuando tocas Actualizar. Si no puede conectarse, conserva la última copia válida; en el primer inicio sin conexión muestra los eventos incluidos en esta versión. Las fechas usan la hora de Fresno. Los eventos guardados se quedan en este teléfono."
    else
        "Events come from Fulton Grid's public listing. The app checks for updates when it starts and when you tap Refresh. If it can't connect, it keeps the last good copy; on first launch without a connection it shows the events built into this version. Dates use Fresno time. Saved events stay on this phone."
}
