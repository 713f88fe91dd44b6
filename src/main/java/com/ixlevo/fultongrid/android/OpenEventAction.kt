package com.ixlevo.fultongrid.android

import com.ixlevo.Event

// Opens the row's event together with the day it is listed under, if any.
internal class OpenEventAction(
    private val onEvent: (String, String?) -> Unit,
    private val event: Event,
    private val eventDay: Map<String, String?>,
) : () -> Unit {
    override fun invoke() {
        // The day is null when eventDay has no entry for this event.
        onEvent(event.id, eventDay[event.id])
    }
}
