/*
 * Opens a pointer-event scope inside a pointer-input handler and passes the gesture that began
 * with down, plus its tracking state held in mutable Ref boxes, to classify, which produces the
 * returned StripTouch.
 */
package com.ixlevo

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.jvm.internal.Ref

// Classifies the gesture that began with [down] within one pointer-event scope.
internal suspend fun PointerInputScope.stripOutcome(
    tracker: VelocityTracker,
    last: Ref.ObjectRef<PointerInputChange>,
    start: Long,
    maxDistance: Ref.FloatRef,
    hit: Int?,
    slop: Float,
    tapCancelled: Ref.BooleanRef,
    c: StripController,
    swipeSlop: Float,
    down: PointerInputChange,
): StripTouch = awaitPointerEventScope {
    // Every parameter is passed through unchanged and in declared order, and the result of
    // classify becomes this function's result.
    classify(tracker, last, start, maxDistance, hit, slop, tapCancelled, c, swipeSlop, down)
}
