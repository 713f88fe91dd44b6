package com.ixlevo

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection

/** A hairline from (x1, y1) to (x2, y2). */
data class Hairline(val x1: Double, val y1: Double, val x2: Double, val y2: Double)

/** A one-pixel line along the inside of [edge], drawn over the content. */
fun Modifier.hairline(edge: FgEdge, color: Color): Modifier = drawWithContent {
    drawContent()
    val rtl = layoutDirection == LayoutDirection.Rtl
    // The line's centre sits half a pixel inside the edge.
    val left = 0.5f
    val right = size.width - 0.5f
    val top = 0.5f
    val bottom = size.height - 0.5f
    when (edge) {
        FgEdge.Top -> drawLine(color, Offset(0f, top), Offset(size.width, top), 1f)
        FgEdge.Bottom -> drawLine(color, Offset(0f, bottom), Offset(size.width, bottom), 1f)
        FgEdge.Start, FgEdge.End -> {
            val x = if ((edge == FgEdge.Start) != rtl) left else right
            drawLine(color, Offset(x, 0f), Offset(x, size.height), 1f)
        }
    }
}
