package com.ixlevo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer, then disposes the Near me handle. */
internal class NearMeDisposableEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val handle: NearMeHandle,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no lifecycle event can reach the handle after it is
        // disposed.
        owner.lifecycle.removeObserver(observer)
        handle.dispose()
    }
}
