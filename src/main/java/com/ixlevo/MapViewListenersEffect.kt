/*
 * Removes every listener that the map composable attached, when its Compose effect is disposed.
 * First the six MapView load and render listeners are removed. Then the three camera listeners are
 * removed from the map held in ready. Finally both map references are cleared. Clearing mapState
 * makes focusRequestedEvent return early until a new map is stored.
 */
package com.ixlevo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

class MapViewListenersEffect(
    private val mapView: MapView,
    private val failedListener: MapView.OnDidFailLoadingMapListener,
    private val loadedListener: MapView.OnDidFinishLoadingStyleListener,
    private val willRenderListener: MapView.OnWillStartRenderingMapListener,
    private val renderedListener: MapView.OnDidFinishRenderingMapListener,
    private val becameIdleListener: MapView.OnDidBecomeIdleListener,
    private val frameDoneListener: MapView.OnDidFinishRenderingFrameListener,
    private val ready: Ref.ObjectRef<MapLibreMap?>,
    private val startedListener: MapLibreMap.OnCameraMoveStartedListener,
    private val movingListener: MapLibreMap.OnCameraMoveListener,
    private val settledListener: MapLibreMap.OnCameraIdleListener,
    private val mapState: MutableState<MapLibreMap?>
) : DisposableEffectResult {
    override fun dispose() {
        mapView.removeOnDidFailLoadingMapListener(failedListener)
        mapView.removeOnDidFinishLoadingStyleListener(loadedListener)
        mapView.removeOnWillStartRenderingMapListener(willRenderListener)
        mapView.removeOnDidFinishRenderingMapListener(renderedListener)
        mapView.removeOnDidBecomeIdleListener(becameIdleListener)
        mapView.removeOnDidFinishRenderingFrameListener(frameDoneListener)
        // Safe calls skip the camera listeners when ready holds no map, for example if the map
        // never became ready.
        ready.element?.removeOnCameraMoveStartedListener(startedListener)
        ready.element?.removeOnCameraMoveListener(movingListener)
        ready.element?.removeOnCameraIdleListener(settledListener)
        // Both references are cleared after removal so nothing keeps using a map whose view
        // listeners are gone.
        ready.element = null
        mapState.value = null
    }
}
