package com.ixlevo.fultongrid.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.ixlevo.MapCamera
import com.ixlevo.MapCameraIntent
import com.ixlevo.MapCameraReadout
import com.ixlevo.MapFitKey
import com.ixlevo.MapIdle
import com.ixlevo.MapPartition
import com.ixlevo.MapScreenState
import com.ixlevo.applyCameraMove
import com.ixlevo.fultonInView
import com.ixlevo.position
import com.ixlevo.updateScale
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap

// Camera framing: fits every group of the partition in view once the map is sized, and
// re-fits only when the fit key changes.
internal fun fitMapCamera(
    partition: MapPartition?,
    dataKey: MapFitKey?,
    fitKey: MapFitKey,
    density: Density,
    state: MapScreenState,
    readout: MapCameraReadout,
    intent: MapCameraIntent,
    mapState: MutableState<MapLibreMap?>,
    sizeState: MutableState<IntSize>,
    positionedState: MutableState<Boolean>,
    fittedState: MutableState<MapFitKey?>,
    spanish: Boolean,
    idleState: MutableIntState,
    reduceMotion: Boolean,
) = run fit@{
    val map = mapState.value ?: return@fit
    val part = partition ?: return@fit
    val size = sizeState.value
    // A zero-sized map cannot be framed, so the fit waits for layout.
    if (size.width == 0 || size.height == 0) return@fit
    // Hold the fit until the data key has caught up with the fit key.
    if (dataKey != fitKey) return@fit
    // The map size in dp: 1080 px at density 2.75 gives about 392.7 dp.
    val dp = size.width.toDouble() / density.density
    val hdp = size.height.toDouble() / density.density
    if (!positionedState.value) {
        // First fit: reuse the retained camera, otherwise frame all groups.
        val camera = state.camera
            ?: MapCamera.fit(part.groups.map { it.id }, dp, hdp)
        map.moveCamera(
            CameraUpdateFactory.newCameraPosition(position(camera.latitude, camera.longitude, camera.zoom, 0.0)),
        )
        positionedState.value = true
        MapIdle.positioned = true
        fittedState.value = fitKey
        state.camera = camera
        // The first placement above always uses bearing 0, so the readout matches it.
        readout.bearing = 0.0
        updateScale(spanish, readout, positionedState, sizeState, map)
        readout.fultonInView = fultonInView(map, size)
        MapIdle.idleGeneration += 1
        idleState.intValue += 1
        return@fit
    }
    // This key is already fitted, so nothing moves.
    if (fittedState.value == fitKey) return@fit
    val previous = fittedState.value
    // The key is stored before the person-moved check, so a kept view is not re-fitted later for
    // the same key.
    fittedState.value = fitKey
    // Keep the user's view when only a person moved within the same day and scope.
    if (previous?.dayKey != fitKey.dayKey || previous?.allUpcoming != fitKey.allUpcoming || !intent.personMoved) {
        intent.refitted()
        val refit = MapCamera.fit(part.groups.map { it.id }, dp, hdp)
        applyCameraMove(reduceMotion, map, position(refit.latitude, refit.longitude, refit.zoom, intent.fitHeading(map.cameraPosition.bearing)), 350)
    }
}
