package com.ixlevo

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

internal object FgShadows {
    /**
     * The negative offsetY casts this shadow above the pane rather than below it.
     */
    val mapPaneTop = FgShadowSpec(radius = 11.dp, offsetY = (-4).dp, alpha = 0.12f)
    val mapControl = FgShadowSpec(radius = 14.dp, offsetY = 3.dp, alpha = 0.10f)
    val menu = FgShadowSpec(radius = 8.dp, offsetY = 3.dp, alpha = 0.10f)
    val glassCapsuleLight = FgShadowSpec(radius = 7.dp, offsetY = 7.dp, alpha = 0.013f)
}

/** Draws a black shadow of [shape] behind the content, blurred by the spec's radius. */
internal fun Modifier.fgShadow(shape: Shape, spec: FgShadowSpec): Modifier = drawWithCache {
    val outline = shape.createOutline(size, layoutDirection, this)
    val paint = Paint()
    // The shape itself is drawn transparent; only its shadow layer shows.
    paint.asFrameworkPaint().apply {
        color = Color.Transparent.toArgb()
        setShadowLayer(spec.radius.toPx(), 0f, spec.offsetY.toPx(), Color.Black.copy(alpha = spec.alpha).toArgb())
    }
    onDrawBehind { drawIntoCanvas { it.drawOutline(outline, paint) } }
}

/** The glass controls' shadow: [FgShadows.glassCapsuleLight] in the light theme, none in the dark. */
internal fun Modifier.fgGlassShadow(shape: Shape): Modifier = composed {
    if (FgTheme.palette.isDark) Modifier else Modifier.fgShadow(shape, FgShadows.glassCapsuleLight)
}
