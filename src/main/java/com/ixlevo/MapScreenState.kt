/*
 * Holds the map screen's state as Compose snapshot state, along with the transitions between
 * opening, closing, scope changes and the linked in-map selection. requestEvent stores a pending
 * event id and day and opens the map. applyLinkedSnapshot consumes that entry later, once the
 * shown day matches, by selecting it as if a marker had been tapped. synchronizeScope clears the
 * selection whenever the fit key changes. Saver keeps the open flag, camera, selection, showAll
 * and the linked ids and scope across recreation.
 */
package com.ixlevo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

/**
 * Map screen state: open flag, camera, selection and the linked in-map selection.
 */
class MapScreenState(
    open: Boolean,
    camera: CameraTarget?,
    selection: List<String>?,
    showAll: Boolean,
) {
    var open by mutableStateOf(open)
    var camera by mutableStateOf(camera)
    var selection by mutableStateOf(selection)
    var showAll by mutableStateOf(showAll)

    /** Requested event id and occurrence day, applied once the map shows that day. */
    internal var pendingEntry: Pair<String, String>? by mutableStateOf(null)
    /** Scoped in-map selection. */
    internal var link by mutableStateOf(EventMapLinkState())
    internal var revealRequest by mutableStateOf<EventMapSelectionRequest?>(null)
    internal var focusRequest by mutableStateOf<EventMapFocusRequest?>(null)
    internal var selectionNotice by mutableStateOf<String?>(null)

    fun requestEvent(id: String, occurrenceDay: String) {
        pendingEntry = id to occurrenceDay
        open = true
    }

    /**
     * Returns early unless the map is open and the link is active. A marker tap produces a reveal
     * request and possibly a mismatch notice. A list pick produces a focus request on the first
     * selected id instead. In both cases showAll is switched on.
     */
    internal fun selectLinked(ids: List<String>, allowed: Set<String>, fromMarker: Boolean, spanish: Boolean) {
        if (!open || !link.active) return
        link = link.select(ids)
        revealRequest = if (fromMarker) link.request(allowed) else null
        focusRequest = if (!fromMarker) link.selectedInOrder.firstOrNull()?.let { EventMapFocusRequest(it, link.revision) } else null
        selectionNotice = if (fromMarker && link.reveal(allowed).filterMismatch) EventMapLinkRows.mismatch(spanish) else null
        showAll = true
    }

    internal fun clearLinked() {
        link = link.clear()
        revealRequest = null
        focusRequest = null
        selectionNotice = null
    }

    internal fun applyLinkedSnapshot(
        current: EventMapLinkState,
        allowed: Set<String>,
        dayKey: String,
        allUpcoming: Boolean,
        spanish: Boolean,
    ) {
        if (link != current) link = current
        val pending = pendingEntry
        // The entry stays queued while all-upcoming mode is on or the day differs. For example, a
        // pending day "d2" shown on "d1" waits for a later call with "d2".
        if (pending != null && !allUpcoming && pending.second == dayKey) {
            pendingEntry = null
            selectLinked(listOf(pending.first), allowed, fromMarker = true, spanish = spanish)
            // This replaces the null focus that the marker-sourced selectLinked left, so the
            // requested event is also focused.
            focusRequest = link.selectedInOrder.firstOrNull()?.let { EventMapFocusRequest(it, link.revision) }
            // An empty selection after selecting means the id was not accepted for this day.
            if (link.selectedIDs.isEmpty()) selectionNotice = if (spanish) "Este evento ya no está disponible para esta fecha." else "This event is no longer available for this day."
        }
    }

    internal fun synchronizeScope(scope: MapFitKey) {
        val previous = selectionScope
        // The first call only records the scope, because previous is null. Later differing scopes
        // reset the selection and the link.
        if (previous != null && previous != scope) {
            selection = null
            showAll = false
            clearLinked()
        }
        selectionScope = scope
    }
    /**
     * This is a plain field, so it neither triggers recomposition nor survives the Saver. After a
     * restore, the next call only records the scope.
     */
    private var selectionScope: MapFitKey? = null

    fun openFresh() {
        pendingEntry = null
        clearLinked()
        camera = null; selection = null; showAll = false
        open = true
    }
    fun close() {
        pendingEntry = null
        clearLinked()
        // Unlike openFresh, close also deactivates the link.
        link = link.active(false)
        open = false; selection = null; showAll = false
    }

    companion object {
        /**
         * Values are stored by position at indices 0–7. The camera is rebuilt only if the
         * latitude, longitude and zoom entries are all Doubles. Indices 6 and 7 are read with
         * getOrNull, so a shorter list restores an empty link.
         */
        val Saver: Saver<MapScreenState, Any> = listSaver(
            save = { s ->
                listOf(s.open, s.camera?.latitude, s.camera?.longitude, s.camera?.zoom, s.selection?.let { ArrayList(it) }, s.showAll, ArrayList(s.link.selectedIDs), s.link.scope)
            },
            restore = { v ->
                val cam = if (v[1] is Double && v[2] is Double && v[3] is Double)
                    CameraTarget(v[1] as Double, v[2] as Double, v[3] as Double) else null
                @Suppress("UNCHECKED_CAST")
                MapScreenState(
                    open = v[0] as Boolean,
                    camera = cam,
                    selection = (v[4] as? ArrayList<String>)?.toList(),
                    showAll = v[5] as Boolean,
                ).also { restored ->
                    @Suppress("UNCHECKED_CAST")
                    val selected = (v.getOrNull(6) as? ArrayList<String>)?.toSet().orEmpty()
                    val scope = v.getOrNull(7) as? String
                    restored.link = EventMapLinkState(selectedIDs = selected, scope = scope)
                }
            },
        )
    }
}
