/*
 * Undoes the map view's lifecycle wiring when the Compose effect is disposed. It unregisters the
 * memory callbacks from the application context, removes the lifecycle observer, and then destroys
 * the machine.
 */
package com.ixlevo

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MapViewLifecycleEffect internal constructor(
    private val context: Context,
    private val memory: MapViewMemoryCallbacks,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val machine: MapViewLifecycle
) : DisposableEffectResult {
    override fun dispose() {
        context.applicationContext.unregisterComponentCallbacks(memory)
        lifecycle.removeObserver(observer)
        // Runs after the observer is removed, so no later lifecycle event reaches the observer
        // once the machine is destroyed.
        machine.destroy()
    }
}
