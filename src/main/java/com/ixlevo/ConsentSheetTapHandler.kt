/*
 * Reports every tap in the pointer-input area to the callback as a false answer.
 */
package com.ixlevo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A tap answers the consent sheet with false. */
internal class ConsentSheetTapHandler(private val answer: (Boolean) -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is set, so each completed tap sends false.
        detectTapGestures(onTap = { answer(false) })
    }
}
