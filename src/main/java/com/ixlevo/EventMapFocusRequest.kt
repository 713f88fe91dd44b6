/*
 * Permits a map focus only while event, revision and selection all still match current state.
 */
package com.ixlevo

data class EventMapFocusRequest(val eventID: String, val revision: Int) {
    fun permits(
        focusedID: String?,
        currentRevision: Int,
        selectedIDs: Set<String>,
    ): Boolean = eventID == focusedID && revision == currentRevision && eventID in selectedIDs
}
