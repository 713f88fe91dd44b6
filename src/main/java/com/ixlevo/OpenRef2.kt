/*
 * Wraps the selected id and selected day states as a two-argument function that forwards to open.
 */
package com.ixlevo

import androidx.compose.runtime.MutableState

// Callable reference to AppRoot's open
private class OpenRef2(
    private val selectedId: MutableState<String?>,
    private val selectedDay: MutableState<String?>,
) : (String, String?) -> Unit {
    /**
     * Passes the same two state objects on every call, along with the id and the possibly null
     * day.
     */
    override fun invoke(id: String, day: String?) {
        open(selectedId, selectedDay, id, day)
    }
}
