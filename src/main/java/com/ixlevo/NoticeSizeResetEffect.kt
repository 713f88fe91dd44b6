/*
 * Sets the stored notice size back to null on dispose, so the next composition starts without a
 * measured size.
 */
package com.ixlevo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class NoticeSizeResetEffect(private val noticeSizeState: MutableState<Any?>) : DisposableEffectResult {
    override fun dispose() {
        noticeSizeState.value = null
    }
}
