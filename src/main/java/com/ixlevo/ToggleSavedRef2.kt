/*
 * Wraps the saved events and their version counter as a callback that takes an event id and
 * forwards it to toggleSaved.
 */
package com.ixlevo

import androidx.compose.runtime.MutableIntState

// Callable reference to AppRoot's toggleSaved
internal class ToggleSavedRef2(
    private val saved: SavedEvents,
    private val savedVersion: MutableIntState,
) : (String) -> Unit {
    /**
     * The held objects go first and the caller's id last, matching toggleSaved's parameter order.
     */
    override fun invoke(id: String) {
        toggleSaved(saved, savedVersion, id)
    }
}
