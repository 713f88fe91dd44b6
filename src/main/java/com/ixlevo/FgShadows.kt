package com.ixlevo

import androidx.compose.ui.unit.dp

internal object FgShadows {
    /**
     * The negative offsetY casts this shadow above the pane rather than below it.
     */
    val MapPaneTop = FgShadowSpec(radius = 11.dp, offsetY = (-4).dp, alpha = 0.12f)
    val MapControl = FgShadowSpec(radius = 14.dp, offsetY = 3.dp, alpha = 0.10f)
    val Menu = FgShadowSpec(radius = 8.dp, offsetY = 3.dp, alpha = 0.10f)
    val GlassCapsuleLight = FgShadowSpec(radius = 7.dp, offsetY = 7.dp, alpha = 0.013f)
}
