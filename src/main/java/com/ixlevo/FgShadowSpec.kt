/*
 * Describes one drop shadow by its blur radius, its vertical offset and the opacity of its black
 * colour.
 */
package com.ixlevo

import androidx.compose.ui.unit.Dp

internal data class FgShadowSpec(
    val radius: Dp,
    val offsetY: Dp,
    val alpha: Float,
)
