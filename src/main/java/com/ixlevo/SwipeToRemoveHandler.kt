/*
 * Follows a single pointer per gesture and decides whether to capture it as a horizontal drag.
 * Once captured, it consumes each move and mirrors the leftward offset into the shared Animatable.
 * On release, the offset returns to zero, either snapped or animated depending on the reduce flag,
 * and the callback read from the State runs if the drag passed the threshold. Animatable updates
 * are launched on the given scope, so the pointer loop never suspends on them.
 */
package com.ixlevo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Full-row swipe-to-remove for a saved-listing row. The detector owns the
 * gesture (`consume()`) only when it is a horizontal drag, yielding any
 * confirmed vertical scroll. Dragging left past the threshold removes the row.
 * Swipe math in dp; reduce-motion snaps instead of animating.
 */
internal class SwipeToRemoveHandler(
    private val coroutineScope: CoroutineScope,
    private val drag: Animatable<Float, AnimationVector1D>,
    private val reduce: Boolean,
    private val removeState: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit = with(this) {
        val directLock = 24.dp.toPx()
        val removalThreshold = 96.dp.toPx()
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            var totalX = 0f
            var totalY = 0f
            var captured = false
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                totalX = change.position.x - down.position.x
                totalY = change.position.y - down.position.y
                if (!change.pressed) break
                if (!captured) {
                    if (change.isConsumed) return@awaitEachGesture
                    // Vertical movement wins ties once past slop, for example 20px down and 20px
                    // across, and the gesture is abandoned so a scroll can take it.
                    if (abs(totalY) > touchSlop && abs(totalY) >= abs(totalX)) return@awaitEachGesture
                    // At density 1, capture needs at least 24px across and more than 1.5 times the
                    // vertical travel: 30 across with 19 down captures, but 30 with 20 does not.
                    if (abs(totalX) >= directLock && abs(totalX) > abs(totalY) * 1.5f) {
                        captured = true
                    } else {
                        continue
                    }
                }
                change.consume()
                if (abs(totalX) > abs(totalY) * 1.5f) {
                    // minOf clamps the offset so the row only moves left, and steep diagonal moves
                    // after capture leave the offset unchanged.
                    coroutineScope.launch { drag.snapTo(minOf(0f, totalX)) }
                }
            }
            if (!captured) return@awaitEachGesture
            // Removal is judged on the final totals, so dragging back right before lifting cancels
            // it.
            val remove = totalX < -removalThreshold && abs(totalX) > abs(totalY)
            coroutineScope.launch {
                if (reduce) {
                    drag.snapTo(0f)
                } else {
                    drag.animateTo(0f, animationSpec = tween(durationMillis = 180, easing = EaseOut))
                }
            }
            // The lambda is read from State at release, so the latest callback runs.
            if (remove) removeState.value()
        }
    }

}
