package com.ixlevo.fultongrid.android

import com.ixlevo.MapScreenState

// Row tap: drops the current selection and links the tapped event instead.
internal class SelectLinkedAction(
    private val state: MapScreenState,
    private val allowedFutureEventIDs: Set<String>,
    private val spanishPreferred: Boolean,
) : (String, String?) -> Unit {
    override fun invoke(id: String, day: String?) {
        // The selection is cleared before linking. The tapped day isn't passed on; only the id
        // goes, as a one-element list.
        state.selection = null
        state.selectLinked(
            ids = listOf(id),
            allowed = allowedFutureEventIDs,
            fromMarker = false,
            spanish = spanishPreferred,
        )
    }
}
