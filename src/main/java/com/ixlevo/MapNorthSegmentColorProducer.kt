/*
 * Supplies a map north-segment color on demand: marker glyph when selected, else muted if
 * unavailable, else accent.
 */
package com.ixlevo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer

private class MapNorthSegmentColorProducer(
    private val selected: Boolean,
    private val p: FgPalette,
    private val available: Boolean,
) : ColorProducer {
    override fun invoke(): Color = when {
        selected -> p.markerGlyph
        !available -> p.muted
        else -> p.accent
    }
}
