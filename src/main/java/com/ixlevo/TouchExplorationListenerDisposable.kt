/*
 * Wraps an optional AccessibilityManager and a touch-exploration listener so that Compose's
 * dispose callback unregisters that listener; with a null manager, disposal does nothing.
 */
package com.ixlevo

import android.view.accessibility.AccessibilityManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * Removes the touch-exploration listener when the effect leaves composition.
 */
class TouchExplorationListenerDisposable(
    private val manager: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Pass the same listener object that was registered, so that this exact one is removed.
        manager?.removeTouchExplorationStateChangeListener(listener)
    }
}
