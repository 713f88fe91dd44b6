package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.abs

@Composable
private fun MapRiseHandle(state: MapRiseState, spanish: Boolean) {
    val palette = FgTheme.palette
    val density = LocalDensity.current
    val dragPx = with(density) { 24.dp.toPx() }
    // This holds the signed sum of deltas for the current gesture only, because onDragStarted
    // resets it to zero.
    var accumulated by remember { mutableFloatStateOf(0f) }
    val draggableState = rememberDraggableState { delta ->
        accumulated += delta
    }
    val label = if (state.target == 1f) MapText.risen(spanish) else MapText.expand(spanish)
    Box(Modifier.fillMaxWidth().height(36.dp)) {
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(34.dp)
                .testTag("map-expand-handle")
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                    contentDescription = label
                    onClick {
                        // Taps toggle between states, and returning true reports the accessibility
                        // click as handled.
                        if (state.target == 1f) state.lower() else state.raise()
                        true
                    }
                }
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Vertical,
                    onDragStarted = { accumulated = 0f },
                    onDragStopped = { velocity ->
                        // Use the fling-projected end only when it carries further than the drag itself.
                        var projected = fgProjectedEnd(accumulated, velocity)
                        if (!(abs(projected) > abs(accumulated))) projected = accumulated
                        when {
                            // Vertical drag deltas are negative upward, so dragging up more than
                            // 24 dp raises and dragging down more than 24 dp lowers. Anything
                            // inside ±24 dp leaves the state unchanged.
                            projected < -dragPx -> state.raise()
                            projected > dragPx -> state.lower()
                        }
                    },
                )
        )
        // This is the visible grip only. Input and semantics belong to the sibling box above it.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 9.5.dp)
                .size(width = 36.dp, height = 5.dp)
                .background(palette.mapHandle, mapCapsule)
        )
    }
}

// True when the segment between the two reference points crosses the visible map area.
private fun fultonInView(map: MapLibreMap, canvas: IntSize): Boolean {
    // Before layout the canvas can be zero-sized, so there is no area to test and the result is
    // false.
    if (canvas.width < 1 || canvas.height < 1) return false
    val projection = map.projection
    val leftTop = projection.toScreenLocation(LatLng(36.743062, -119.800188))
    val rightBottom = projection.toScreenLocation(LatLng(36.728595, -119.784288))
    // Shifting by half the canvas puts the origin at the canvas centre, so the box is ±halfW by
    // ±halfH. On a 1080×2400 canvas, screen point (540, 1200) becomes (0, 0).
    val halfW = canvas.width / 2.0
    val halfH = canvas.height / 2.0
    return MapNorth.segmentMeetsBox(
        leftTop.x - halfW, leftTop.y - halfH,
        rightBottom.x - halfW, rightBottom.y - halfH,
        halfW, halfH,
    )
}

/**
 * Tilt is always zero, so every position built here looks straight down.
 */
internal fun position(
    lat: Double,
    lon: Double,
    zoom: Double,
    bearing: Double,
): CameraPosition =
    CameraPosition.Builder()
        .target(LatLng(lat, lon))
        .zoom(zoom)
        .bearing(bearing)
        .tilt(0.0)
        .build()
