// Stand-in for the MapLibre Android SDK: the map's camera, projection and style. Camera moves
// happen at once (moveCamera) or in frames over the duration (animateCamera); listeners hear the
// start and each step at once, and the idle callback is posted on the main looper once the camera
// has stopped, as the map settles.
package org.maplibre.android.maps

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng

class MapLibreMap internal constructor(internal val view: MapView, options: MapLibreMapOptions) {
    val uiSettings = UiSettings(options)
    val projection = Projection(this)
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, DoubleArray(4))
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val moveStartedListeners = CopyOnWriteArrayList<OnCameraMoveStartedListener>()
    private val moveListeners = CopyOnWriteArrayList<OnCameraMoveListener>()
    private val idleListeners = CopyOnWriteArrayList<OnCameraIdleListener>()
    private var animation: Runnable? = null
    private var idlePosted = false

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val uri = builder.uri
        // This stub reads nothing from the URI and never reports a failed load, unlike MapLibre,
        // which fetches the style document and tells the view's failure listeners when that fails;
        // the style made here therefore has no layers.
        handler.post {
            if (view.destroyed) return@post
            view.willStartRendering()
            val style = Style(uri)
            view.styleLoaded()
            callback.onStyleLoaded(style)
            view.rendered()
        }
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) =
        moveCamera(CameraUpdateFactory.paddingTo(left.toDouble(), top.toDouble(), right.toDouble(), bottom.toDouble()))

    fun moveCamera(update: CameraUpdate) {
        stopAnimation()
        moveStartedListeners.forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION) }
        step(update.next(cameraPosition))
        postIdle()
    }

    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        stopAnimation()
        val from = cameraPosition
        val to = update.next(from)
        val start = SystemClock.uptimeMillis()
        moveStartedListeners.forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION) }
        val frame = object : Runnable {
            override fun run() {
                val t = if (durationMs <= 0) 1.0 else ((SystemClock.uptimeMillis() - start).toDouble() / durationMs).coerceAtMost(1.0)
                step(if (t < 1.0) between(from, to, t) else to)
                if (t < 1.0) {
                    handler.postDelayed(this, FRAME_MS)
                } else {
                    animation = null
                    postIdle()
                }
            }
        }
        animation = frame
        handler.post(frame)
    }

    /** Stops a running animation where it is; the camera then goes idle. */
    fun cancelTransitions() {
        if (stopAnimation()) postIdle()
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners.add(listener) }
    fun removeOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners.remove(listener) }
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners.add(listener) }
    fun removeOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners.remove(listener) }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners.add(listener) }
    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners.remove(listener) }

    internal fun stopAnimation(): Boolean {
        val running = animation ?: return false
        handler.removeCallbacks(running)
        animation = null
        return true
    }

    private fun step(position: CameraPosition) {
        cameraPosition = position
        moveListeners.forEach { it.onCameraMove() }
        view.renderedFrame(false)
    }

    private fun postIdle() {
        if (idlePosted) return
        idlePosted = true
        handler.post {
            idlePosted = false
            if (animation != null || view.destroyed) return@post
            idleListeners.forEach { it.onCameraIdle() }
            view.rendered()
        }
    }

    /** The camera a fraction t of the way from a to b: Mercator centre, zoom and padding straight, bearing the short way round. */
    private fun between(a: CameraPosition, b: CameraPosition, t: Double): CameraPosition {
        fun mix(x: Double, y: Double) = x + (y - x) * t
        val from = a.target ?: LatLng(0.0, 0.0)
        val to = b.target ?: from
        val my = mix(Projection.y(from.latitude), Projection.y(to.latitude))
        val target = LatLng(Math.toDegrees(Math.atan(Math.sinh((1 - 2 * my) * Math.PI))), mix(from.longitude, to.longitude))
        val turn = ((b.bearing - a.bearing) % 360 + 540) % 360 - 180
        val padding = DoubleArray(4) { mix(a.padding?.get(it) ?: 0.0, b.padding?.get(it) ?: 0.0) }
        return CameraPosition(target, mix(a.zoom, b.zoom), mix(a.tilt, b.tilt), ((a.bearing + turn * t) % 360 + 360) % 360, padding)
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_API_ANIMATION = 3
        }
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    private companion object {
        const val FRAME_MS = 16L
    }
}
