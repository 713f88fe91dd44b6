package com.ixlevo

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * A dot [diameter] across with a ring that swells to twice its size and fades, once a second. A
 * [pristine] dot, and any dot while motion is reduced, stays still with no ring.
 */
@Composable
fun PulsingDot(color: Color, diameter: Dp, pristine: Boolean, modifier: Modifier = Modifier) {
    val still = pristine || fgReduceMotion()
    val pulse by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "pulse",
    )
    Canvas(modifier.size(diameter)) {
        val r = size.minDimension / 2
        if (!still) drawCircle(color.copy(alpha = 0.4f * (1f - pulse)), r * (1f + pulse))
        drawCircle(color, r)
    }
}
