/*
 * Supplies the details sheet's enter and exit transitions: a critically damped spring slide up
 * from one full height below, and a 250 ms accelerating slide back down with no delay. Both
 * getters check the animator setting again on every read.
 */
package com.ixlevo

import android.animation.ValueAnimator
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically

/** Vertical slide transitions for the details sheet; none when system animators are disabled. */
object DetailsSheetMotion {
    val enter: EnterTransition get() = if (animatorsEnabled()) slideInVertically(
        animationSpec = spring(dampingRatio = 1f, stiffness = 300f),
        initialOffsetY = { it },
    ) else EnterTransition.None
    val exit: ExitTransition get() = if (animatorsEnabled()) slideOutVertically(
        animationSpec = tween(250, 0, FastOutLinearInEasing),
        targetOffsetY = { it },
    ) else ExitTransition.None

    /**
     * If the platform call throws, animations are treated as enabled, so the slides still play.
     */
    private fun animatorsEnabled(): Boolean =
        runCatching { ValueAnimator.areAnimatorsEnabled() }.getOrDefault(true)
}
