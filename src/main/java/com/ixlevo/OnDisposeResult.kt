package com.ixlevo

import androidx.compose.runtime.DisposableEffectResult

/** Runs the unregister callback when the effect is disposed. */
internal class OnDisposeResult(private val unregister: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = unregister()
}
