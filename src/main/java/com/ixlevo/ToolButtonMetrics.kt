package com.ixlevo

import androidx.compose.ui.unit.Dp

/**
 * Sizes shared by the tool buttons.
 */
public data class ToolButtonMetrics(
    val side: Dp,
    val gap: Dp,
    val stroke: Dp,
    /** Glyph size; [iconScale] relates it to a 20-unit base. */
    val glyph: Int,
    val pills: Boolean,
) {
    /**
     * A glyph of 24 gives 1.2, and a glyph of 20 gives 1.0.
     */
    val iconScale: Float get() = glyph / 20f
}
