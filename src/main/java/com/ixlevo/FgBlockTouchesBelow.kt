package com.ixlevo

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput

/** Awaits pointer events forever without handling them. */
private val FgBlockTouchesBelow: PointerInputEventHandler = PointerInputEventHandler {
    // The loop never exits, so the handler ends only when its coroutine is cancelled.
    awaitPointerEventScope {
        while (true) awaitPointerEvent()
    }
}

/** Takes every touch that lands on the element, so nothing drawn beneath it receives them. */
fun Modifier.fgBlockTouchesBelow(): Modifier = pointerInput(Unit, FgBlockTouchesBelow)
