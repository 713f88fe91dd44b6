package com.ixlevo

import androidx.compose.runtime.DisposableEffectResult

// Removes the account observer when the effect leaves the composition
class AccountObserverDisposable(
    private val accountRuntime: AuthAndroidController,
    private val owner: Any,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts on changed keys, and removes owner.
     */
    override fun dispose() {
        accountRuntime.removeObserver(owner)
    }
}
