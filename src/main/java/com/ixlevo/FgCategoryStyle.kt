package com.ixlevo

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

data class FgCategoryStyle(
    val shortEn: String,
    val shortEs: String,
    val solid: Color,        // solid fill
    val glyphLight: Color,   // glyph, light mode
    val glyphDark: Color,    // glyph, dark mode
    val onSolid: Color,      // content color on the solid fill
    val stripeLightCurrent: Color,
    val stripeLightQuiet: Color,
    val stripeDarkCurrent: Color,
    val stripeDarkQuiet: Color,
    @DrawableRes val glyphRes: Int,
) {
    /** Event-block wash: rgba(solid, 0.16). */
    val wash: Color get() = solid.copy(alpha = WASH_ALPHA)

    fun shortName(spanish: Boolean): String = if (spanish) shortEs else shortEn

    /** Glyph color for the scheme. */
    fun glyph(dark: Boolean): Color = if (dark) glyphDark else glyphLight

    /**
     * Ring color for the current-event sweep: the dark glyph color in dark
     * mode, the solid color at reduced alpha in light mode.
     */
    fun ring(dark: Boolean): Color = if (dark) glyphDark else solid.copy(alpha = RING_ALPHA_LIGHT)

    /**
     * Dark is checked first, so each of the four dark/quiet combinations picks exactly one stripe
     * field.
     */
    fun stripe(dark: Boolean, quiet: Boolean): Color = when {
        dark && quiet -> stripeDarkQuiet
        dark          -> stripeDarkCurrent
        quiet         -> stripeLightQuiet
        else          -> stripeLightCurrent
    }

    companion object {
        const val GLYPH_SCALE: Float = 0.52f
        /**
         * Used by ring in light mode only; dark mode uses glyphDark at full alpha.
         */
        const val RING_ALPHA_LIGHT: Float = 0.45f
        /**
         * Wash is always derived from solid, so changing this alters every event-block wash.
         */
        const val WASH_ALPHA: Float = 0.16f
    }
}
