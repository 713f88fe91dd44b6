/*
 * Drives a 0-to-1 rise fraction: raise, lower and snapTo set a target, and run, which must be
 * collected in a coroutine, moves fraction toward it.
 */
package com.ixlevo

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.Saver
import kotlinx.coroutines.flow.collectLatest

/**
 * Animation state for the map's bottom-surface rise.
 */
class MapRiseState(fraction: Float = 0f) {
    var fraction by mutableFloatStateOf(fraction)
    var target by mutableFloatStateOf(fraction)
        private set
    /**
     * A new count tells run to jump, even when the target is unchanged.
     */
    private var snaps by mutableIntStateOf(0)
    internal var closing = false
        private set
    /**
     * Carried into the next animation, so a retarget mid-motion keeps its speed.
     */
    private var velocity = 0f

    fun raise() { closing = false; target = 1f }
    fun lower(closing: Boolean = false) { this.closing = closing; target = 0f }

    /** Jumps to [value] without animating. */
    internal fun snapTo(value: Float) {
        closing = false; target = value; fraction = value; velocity = 0f; ++snaps
    }

    internal suspend fun run() {
        var seenSnaps = snaps
        // collectLatest cancels a running animation when target or snaps change, and the next one
        // starts from the current fraction and velocity.
        snapshotFlow { target to snaps }.collectLatest { (t, s) ->
            if (s != seenSnaps) { seenSnaps = s; fraction = t; velocity = 0f; return@collectLatest }
            if (fraction == t) { velocity = 0f; return@collectLatest }
            // Closing uses a 300 ms ease-out tween; other moves use a non-bouncing spring.
            animate(
                fraction, t, velocity,
                if (closing) tween(300, easing = CubicBezierEasing(0f, 0f, 0.58f, 1f))
                else spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 438.6f),
            ) { v, vel -> fraction = v; velocity = vel }
            velocity = 0f
        }
    }

    companion object {
        /**
         * Only the target is saved, so a restored state starts at its destination without
         * animating.
         */
        val Saver = Saver<MapRiseState, Float>(
            save = { it.target },
            restore = { MapRiseState(it) },
        )
    }
}
