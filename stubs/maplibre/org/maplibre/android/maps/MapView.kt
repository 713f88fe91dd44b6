// Stand-in for the MapLibre Android SDK: the map view. It draws a plain background in the options'
// load colour (no tiles: the native renderer can't load here), hands out its MapLibreMap through
// getMapAsync on the main looper, and tells its listeners when the style has loaded and each frame
// and the whole map has rendered. The lifecycle calls have nothing to start or stop except on
// destroy, after which nothing more is delivered.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList

class MapView(context: Context, options: MapLibreMapOptions) : FrameLayout(context) {
    private val map = MapLibreMap(this, options)
    private val handler = Handler(Looper.getMainLooper())
    internal var destroyed = false
        private set
    private val failedListeners = CopyOnWriteArrayList<OnDidFailLoadingMapListener>()
    private val styleListeners = CopyOnWriteArrayList<OnDidFinishLoadingStyleListener>()
    private val willRenderListeners = CopyOnWriteArrayList<OnWillStartRenderingMapListener>()
    private val renderedListeners = CopyOnWriteArrayList<OnDidFinishRenderingMapListener>()
    private val idleListeners = CopyOnWriteArrayList<OnDidBecomeIdleListener>()
    private val frameListeners = CopyOnWriteArrayList<OnDidFinishRenderingFrameListener>()

    init {
        setBackgroundColor(options.foregroundLoadColor)
    }

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onLowMemory() = Unit

    fun onDestroy() {
        destroyed = true
        map.stopAnimation()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        handler.post { if (!destroyed) callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failedListeners.add(listener) }
    fun removeOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failedListeners.remove(listener) }
    fun addOnDidFinishLoadingStyleListener(listener: OnDidFinishLoadingStyleListener) { styleListeners.add(listener) }
    fun removeOnDidFinishLoadingStyleListener(listener: OnDidFinishLoadingStyleListener) { styleListeners.remove(listener) }
    fun addOnWillStartRenderingMapListener(listener: OnWillStartRenderingMapListener) { willRenderListeners.add(listener) }
    fun removeOnWillStartRenderingMapListener(listener: OnWillStartRenderingMapListener) { willRenderListeners.remove(listener) }
    fun addOnDidFinishRenderingMapListener(listener: OnDidFinishRenderingMapListener) { renderedListeners.add(listener) }
    fun removeOnDidFinishRenderingMapListener(listener: OnDidFinishRenderingMapListener) { renderedListeners.remove(listener) }
    fun addOnDidBecomeIdleListener(listener: OnDidBecomeIdleListener) { idleListeners.add(listener) }
    fun removeOnDidBecomeIdleListener(listener: OnDidBecomeIdleListener) { idleListeners.remove(listener) }
    fun addOnDidFinishRenderingFrameListener(listener: OnDidFinishRenderingFrameListener) { frameListeners.add(listener) }
    fun removeOnDidFinishRenderingFrameListener(listener: OnDidFinishRenderingFrameListener) { frameListeners.remove(listener) }

    internal fun willStartRendering() = willRenderListeners.forEach { it.onWillStartRenderingMap() }

    internal fun styleLoaded() = styleListeners.forEach { it.onDidFinishLoadingStyle() }

    internal fun renderedFrame(fully: Boolean) {
        invalidate()
        frameListeners.forEach { it.onDidFinishRenderingFrame(fully, 0.0, 0.0) }
    }

    /** A full frame of a settled map: the map is rendered and idle. */
    internal fun rendered() {
        renderedFrame(true)
        renderedListeners.forEach { it.onDidFinishRenderingMap(true) }
        idleListeners.forEach { it.onDidBecomeIdle() }
    }

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    fun interface OnDidFinishLoadingStyleListener {
        fun onDidFinishLoadingStyle()
    }

    fun interface OnWillStartRenderingMapListener {
        fun onWillStartRenderingMap()
    }

    fun interface OnDidFinishRenderingMapListener {
        fun onDidFinishRenderingMap(fully: Boolean)
    }

    fun interface OnDidBecomeIdleListener {
        fun onDidBecomeIdle()
    }

    fun interface OnDidFinishRenderingFrameListener {
        fun onDidFinishRenderingFrame(fully: Boolean, frameEncodingTime: Double, frameRenderingTime: Double)
    }
}
