package com.ixlevo

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role

/**
 * These three values are the only options, so a when expression over them needs no else branch.
 */
internal enum class FgPress { None, Dim, AccentFill }

/**
 * Tap (and optional long press) without a ripple. While pressed, [press] dims the element to 60%
 * or fills it with an accent wash behind its content; None shows nothing. Callers that draw their
 * own pressed look pass their [source] and read it.
 */
internal fun Modifier.fgPressable(
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role? = null,
    label: String? = null,
    press: FgPress = FgPress.Dim,
    onLongClick: (() -> Unit)? = null,
    onLongClickLabel: String? = null,
    source: MutableInteractionSource? = null,
): Modifier = composed {
    val interactions = source ?: remember { MutableInteractionSource() }
    val pressed by interactions.collectIsPressedAsState()
    val wash = FgTheme.palette.accent.copy(alpha = 0.16f)
    val look = when (press) {
        FgPress.None -> Modifier
        FgPress.Dim -> Modifier.graphicsLayer { alpha = if (pressed) 0.6f else 1f }
        FgPress.AccentFill -> Modifier.drawBehind { if (pressed) drawRect(wash) }
    }
    // Long-press callers give their own haptic feedback.
    look.combinedClickable(
        interactionSource = interactions,
        indication = null,
        enabled = enabled,
        onClickLabel = label,
        role = role,
        onLongClickLabel = onLongClickLabel,
        onLongClick = onLongClick,
        hapticFeedbackEnabled = false,
        onClick = onClick,
    )
}
