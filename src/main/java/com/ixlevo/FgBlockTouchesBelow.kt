package com.ixlevo

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Awaits pointer events forever without handling them. */
private val FgBlockTouchesBelow: PointerInputEventHandler = PointerInputEventHandler {
    // The loop never exits, so the handler ends only when its coroutine is cancelled.
    awaitPointerEventScope {
        while (true) awaitPointerEvent()
    }
}
