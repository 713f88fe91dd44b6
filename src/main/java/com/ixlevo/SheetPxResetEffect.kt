/*
 * Sets the sheet height back to 0 on dispose, and focusRequestedEvent treats 0 as not measured and
 * skips focusing.
 */
package com.ixlevo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState

class SheetPxResetEffect(private val sheetPxState: MutableIntState) : DisposableEffectResult {
    override fun dispose() {
        sheetPxState.intValue = 0
    }
}
