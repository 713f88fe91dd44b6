package com.ixlevo

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * The two silhouettes a glass rim can take: a stadium capsule or a rounded tile.
 */
enum class FgGlassRim { Capsule, Tile }

/**
 * A 1 dp lit edge inside a glass control: a capsule is lit at its top and bottom, a tile from the
 * top only. The light is fainter in the dark theme.
 */
internal fun Modifier.fgGlassRim(shape: Shape, rim: FgGlassRim): Modifier = composed {
    val light = if (FgTheme.palette.isDark) 0.22f else 0.9f
    val lit = Color.White.copy(alpha = light)
    val low = Color.White.copy(alpha = light * 0.2f)
    val brush = when (rim) {
        FgGlassRim.Capsule -> Brush.verticalGradient(0f to lit, 0.5f to low, 1f to lit.copy(alpha = light * 0.6f))
        FgGlassRim.Tile -> Brush.verticalGradient(0f to lit, 1f to low)
    }
    Modifier.fgStroke(shape, brush, 1.dp, FgStroke.Inside)
}
