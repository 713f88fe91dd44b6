/*
 * Adds a long-press-then-drag gesture to a tab bar. A press held within the slop for 350 ms arms
 * it. After that the finger's position is mapped to a tab index through TabSlide.candidate and
 * reported as it changes, and release commits that index. Events are read on the Initial pass, so
 * child content still receives them until arming, and every later change for that pointer is
 * consumed. Callbacks are read through updated State holders, so recomposition with new lambdas
 * does not restart the gesture.
 */
package com.ixlevo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * 长按后拖动滑选 tab（候选由 [TabSlide.candidate] 计算）。
 *
 * Initial pass：在子级之前拿到事件。按下后 350ms 内抬指、移出 slop 或指针消失即不算长按，事件不拦截；
 * 长按成立后才 consume，之后的事件子级收不到。
 *
 * 回调：[onArm] 长按成立、[onCandidate] 候选变化（结束时回 null）、[onCross] 换到新的非空候选、
 * [onCommit] 抬指时提交当前候选（须 [stillValid] 为真）。
 */
fun Modifier.tabHoldSlide(
    count: Int,
    enabled: Boolean,
    onArm: () -> Unit,
    onCandidate: (Int?) -> Unit,
    onCross: () -> Unit,
    onCommit: (Int) -> Unit,
    stillValid: () -> Boolean,
): Modifier {
    // When disabled, the receiver is returned unchanged, so no pointer handling is installed at
    // all.
    if (!enabled) return this
    return composed {
        val onArmState = rememberUpdatedState(onArm)
        val onCandidateState = rememberUpdatedState(onCandidate)
        val onCrossState = rememberUpdatedState(onCross)
        val onCommitState = rememberUpdatedState(onCommit)
        val stillValidState = rememberUpdatedState(stillValid)
        val handler = remember(
            count, onArmState, onCandidateState, stillValidState, onCommitState, onCrossState,
        ) {
            PointerInputEventHandler {
                // Thresholds are converted to pixels once per input coroutine. The slop bounds
                // movement before arming, and the other three are passed on to TabSlide.candidate.
                val slop = 10.dp.toPx()
                val deadZone = 4.dp.toPx()
                val outsideX = 10.dp.toPx()
                val outsideY = 24.dp.toPx()

                awaitEachGesture {
                    // With requireUnconsumed set to false, a down that another handler already
                    // consumed still starts tracking.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    // Tracked keeps the latest position seen before arming, so the first candidate
                    // reflects where the finger rested rather than the initial down point.
                    var tracked = down.position

                    // 超时前抬指、移出 slop 或指针消失即非长按
                    val aborted = withTimeoutOrNull(350L) {
                        while (true) {
                            val ev = awaitPointerEvent(PointerEventPass.Initial)
                            val c = ev.changes.firstOrNull { it.id == down.id }
                            val ended = c == null || !c.pressed || (c.position - down.position).getDistance() > slop
                            if (c != null) tracked = c.position
                            if (ended) break
                        }
                        // True only when the loop broke early. A timeout yields null, which means
                        // the press was held.
                        true
                    }
                    // For example, lifting after 200 ms gives true, so the gesture ends here
                    // without consuming anything.
                    if (aborted != null) return@awaitEachGesture

                    // 长按成立：只提示，不切
                    var last: Int? = candidateAt(this@PointerInputEventHandler, count, deadZone, outsideX, outsideY, tracked, null)
                    onArmState.value()
                    onCandidateState.value(last)
                    try {
                        while (true) {
                            val ev = awaitPointerEvent(PointerEventPass.Initial)
                            // If the pointer vanishes from the event, the loop ends without a
                            // commit.
                            val c = ev.changes.firstOrNull { it.id == down.id } ?: break
                            c.consume() // 拦下事件，子级收不到
                            if (!c.pressed) {
                                // 抬指：仍有效则提交当前候选
                                if (last != null && stillValidState.value()) onCommitState.value(last)
                                break
                            }
                            val cand = candidateAt(this@PointerInputEventHandler, count, deadZone, outsideX, outsideY, c.position, last)
                            if (cand != last) {
                                // Moving from tab 1 to tab 2 fires onCross, but moving from tab 1
                                // to null only reports the null candidate.
                                if (cand != null) onCrossState.value()
                                onCandidateState.value(cand)
                            }
                            last = cand
                        }
                    } finally {
                        // Runs on release, on a lost pointer or on cancellation, so the candidate
                        // listener always ends with null.
                        onCandidateState.value(null)
                    }
                }
            }
        }
        pointerInput(count, handler)
    }
}

/**
 * Uses the pointer input area's size as the bar's width and height.
 */
private fun candidateAt(
    scope: PointerInputScope,
    count: Int,
    deadZone: Float,
    outsideX: Float,
    outsideY: Float,
    position: Offset,
    prev: Int?,
): Int? = TabSlide.candidate(
    position.x,
    position.y,
    scope.size.width.toFloat(),
    scope.size.height.toFloat(),
    count,
    prev,
    deadZone,
    outsideX,
    outsideY,
)
