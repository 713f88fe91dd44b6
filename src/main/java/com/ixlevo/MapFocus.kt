/*
 * Centres the map on the event named by a pending focus request, then clears the request. It only
 * acts when a map exists, the screen is open and not covered, the map is positioned, the sheet has
 * a height and the request permits the current link state. If any of these checks fails, it
 * returns and leaves the request in place for a later call.
 */
package com.ixlevo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixlevo.fultongrid.android.cancelMapTransitions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

internal suspend fun focusRequestedEvent(
    focus: EventMapFocusRequest?,
    covered: Boolean,
    state: MapScreenState,
    canonical: List<Pair<String,Event>>,
    spanish: Boolean,
    reduceMotion: Boolean,
    mapState: MutableState<MapLibreMap?>,
    positionedState: MutableState<Boolean>,
    sheetPxState: MutableIntState
) {
    val request=focus ?: return
    val map=mapState.value ?: return
    // A sheet height of 0 means no height is known yet, and that height is needed below as bottom
    // padding.
    if(covered || !state.open || !positionedState.value || sheetPxState.intValue==0) return
    if(!request.permits(state.focusRequest?.eventID,state.link.revision,state.link.selectedIDs)) return
    val event=canonical.firstOrNull{it.second.id==request.eventID}?.second ?: return
    val id=MapLocationID.from(event)
    // An event without a map location only sets the notice, but its request is still cleared at
    // the end.
    if(id==null){ state.selectionNotice=EventMapLinkRows.noLocation(spanish) }
    else {
        map.cancelTransitions()
        // Keeps the current zoom and bearing and sets tilt to zero. The bottom padding equals the
        // sheet height, so the target is centred in the area above the sheet.
        val camera=CameraPosition.Builder().target(LatLng(id.latitude,id.longitude)).zoom(map.cameraPosition.zoom).bearing(map.cameraPosition.bearing).tilt(0.0).padding(0.0,0.0,0.0,sheetPxState.intValue.toDouble()).build()
        applyCameraMove(reduceMotion,map,camera,250)
        // The map is restored on the main thread even if the wait is cancelled.
        try{
            if(!reduceMotion) delay(250)
        }finally{ withContext(NonCancellable+Dispatchers.Main.immediate){ cancelMapTransitions(map) } }
    }
    // Clears the request only if the state still holds this one, so a newer request that arrived
    // during the wait is kept.
    if(state.focusRequest==request) state.focusRequest=null
}
