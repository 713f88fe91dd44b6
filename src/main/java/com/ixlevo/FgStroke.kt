package com.ixlevo

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp

internal enum class FgStroke { Inside, Centered, InsideHalf }

/**
 * Strokes [shape]'s outline over the content: Inside keeps the whole [width] within the shape,
 * Centered straddles the outline, and InsideHalf keeps only the inner half, so tiles that touch
 * share one full-width line.
 */
internal fun Modifier.fgStroke(shape: Shape, color: Color, width: Dp, stroke: FgStroke): Modifier =
    fgStroke(shape, SolidColor(color), width, stroke)

internal fun Modifier.fgStroke(shape: Shape, brush: Brush, width: Dp, stroke: FgStroke): Modifier =
    drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        val path = Path().apply { addOutline(outline) }
        val w = width.toPx()
        onDrawWithContent {
            drawContent()
            when (stroke) {
                FgStroke.Centered -> drawOutline(outline, brush, style = Stroke(w))
                // A centred stroke clipped to the shape leaves only its inner half.
                FgStroke.Inside -> clipPath(path) { drawOutline(outline, brush, style = Stroke(2 * w)) }
                FgStroke.InsideHalf -> clipPath(path) { drawOutline(outline, brush, style = Stroke(w)) }
            }
        }
    }
