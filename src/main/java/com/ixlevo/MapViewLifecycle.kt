package com.ixlevo

import androidx.lifecycle.Lifecycle
import org.maplibre.android.maps.MapView

/**
 * Moves a native [MapView] through its lifecycle states one step at a time. [sync] follows [host],
 * capped at CREATED while [covered]; [destroy] drains any created/started/resumed view. Once the view
 * has reached DESTROYED, no further transitions happen.
 */
internal class MapViewLifecycle(private val view: MapView) {
    var host = Lifecycle.State.INITIALIZED
    var covered = false
    private var current = Lifecycle.State.INITIALIZED

    fun sync() {
        // Covered caps the view at CREATED, so a resumed host still drives onPause then onStop.
        moveTo(if (covered && host > Lifecycle.State.CREATED) Lifecycle.State.CREATED else host)
    }

    fun destroy() = moveTo(Lifecycle.State.DESTROYED)

    private fun moveTo(target: Lifecycle.State) {
        // DESTROYED is terminal, so a later sync never recreates the view.
        if (current == Lifecycle.State.DESTROYED) return
        // Steps upward one state at a time, e.g. INITIALIZED to RESUMED calls onCreate, onStart,
        // onResume.
        while (current < target) when (current) {
            Lifecycle.State.INITIALIZED -> { view.onCreate(null); current = Lifecycle.State.CREATED }
            Lifecycle.State.CREATED -> { view.onStart(); current = Lifecycle.State.STARTED }
            Lifecycle.State.STARTED -> { view.onResume(); current = Lifecycle.State.RESUMED }
            else -> current = target
        }
        // Going from INITIALIZED straight to DESTROYED skips onDestroy, because onCreate never
        // ran.
        while (current > target) when (current) {
            Lifecycle.State.RESUMED -> { view.onPause(); current = Lifecycle.State.STARTED }
            Lifecycle.State.STARTED -> { view.onStop(); current = Lifecycle.State.CREATED }
            Lifecycle.State.CREATED -> { view.onDestroy(); current = Lifecycle.State.DESTROYED }
            else -> current = Lifecycle.State.DESTROYED
        }
    }
}
