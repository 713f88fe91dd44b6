/*
 * Turns feed state and refresh errors into short user-facing lines, in English or Spanish by a
 * flag. sourceText picks a prefix and date format by data source, then appends a staleness note
 * from FeedState.isStale. errorText maps each RefreshError to one fixed sentence. Dates are
 * formatted in fresnoZone, with the es-MX locale for Spanish and the US locale otherwise.
 */
package com.ixlevo

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A short user-facing time, e.g. "May 16, 3:04 PM" / "16 de may., 3:04 p.m.". */
fun stamp(instant: Instant, spanish: Boolean): String =
    instant.atZone(fresnoZone).format(
        DateTimeFormatter.ofPattern(
            if (spanish) "d 'de' MMM, h:mm a" else "MMM d, h:mm a",
            if (spanish) Locale.forLanguageTag("es-MX") else Locale.US,
        )
    )

/** The "as of" line for the feed. Works for every source. */
fun sourceText(state: FeedState, spanish: Boolean, now: Instant): String {
    // This when is an expression, so every DataSource value needs a branch; adding a source forces
    // a new prefix here.
    val base = when (state.source) {
        DataSource.LIVE ->
            (if (spanish) "Actualizado " else "Updated ") + stamp(state.asOf, spanish)
        DataSource.OFFLINE_COPY ->
            (if (spanish) "Copia sin conexión del " else "Offline copy from ") +
                stamp(state.asOf, spanish)
        // Built-in data shows a date with the year and no time, unlike the other two sources,
        // which go through stamp.
        DataSource.BUNDLED ->
            (if (spanish) "Eventos incluidos del " else "Built-in events from ") +
                state.asOf.atZone(fresnoZone).format(
                    DateTimeFormatter.ofPattern(
                        if (spanish) "d 'de' MMM 'de' yyyy" else "MMM d, yyyy",
                        if (spanish) Locale.forLanguageTag("es-MX") else Locale.US,
                    )
                )
    }
    // Example: asOf 25 hours before now is stale, so " • may be out of date" is appended; exactly
    // 24 hours is not stale because isStale compares with strictly greater.
    val stale = if (state.isStale(now))
        (if (spanish) " • puede estar desactualizado" else " • may be out of date") else ""
    return base + stale
}

/** The one calm refresh failure line. */
fun errorText(error: RefreshError, spanish: Boolean): String = when (error) {
    // Each RefreshError value maps to a single fixed sentence, and as a when expression a new
    // error value needs a branch here.
    RefreshError.CONNECTION ->
        if (spanish) "No se pudo conectar. Se muestran los datos indicados."
        else "Couldn't connect. Showing the data above."
    RefreshError.SERVER ->
        if (spanish) "El servicio de eventos no respondió correctamente. Inténtalo más tarde."
        else "The event service didn't respond correctly. Try again later."
    RefreshError.INVALID ->
        if (spanish) "La actualización no pasó las revisiones, así que no se usó."
        else "The update didn't pass checks, so it wasn't used."
    RefreshError.NEEDS_UPDATE ->
        if (spanish) "Los nuevos datos necesitan una versión más reciente de esta app."
        else "New event data needs a newer version of this app."
}
