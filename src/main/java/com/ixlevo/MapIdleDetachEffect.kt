/*
 * Calls MapIdle.detach() when the owning Compose effect is disposed.
 */
package com.ixlevo

import androidx.compose.runtime.DisposableEffectResult

class MapIdleDetachEffect : DisposableEffectResult {
    override fun dispose() {
        MapIdle.detach()
    }
}
