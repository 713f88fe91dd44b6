/*
 * Draws small outline glyphs for an admission entry on a Compose Canvas: the composable picks the
 * ticket or heart routine and hands it the tint and a stroke width in pixels. Each routine builds
 * a path in DrawScope coordinates inset by half the stroke, so the stroked outline stays inside
 * the canvas.
 */
package com.ixlevo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Stroke width shared by both glyphs; it is converted to pixels inside the draw block, so it
 * follows density.
 */
internal val DetailsGlyphStroke = 1.75.dp

@Composable
internal fun DetailsAdmissionGlyph(
    glyph: DetailsText.AdmissionGlyph,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 14.dp,
) {
    Canvas(modifier.size(size)) {
        val stroke = DetailsGlyphStroke.toPx()
        when (glyph) {
            DetailsText.AdmissionGlyph.Ticket -> drawTicket(tint, stroke)
            DetailsText.AdmissionGlyph.Heart -> drawHeart(tint, stroke)
        }
    }
}

/** A ticket outline with round bites out of both sides and a split tear line. */
private fun DrawScope.drawTicket(
    tint: Color,
    stroke: Float,
) {
    // The body fills the middle 60% of the height with stroke/2 insets; on a 14x14 px canvas with
    // stroke 2 it spans y 3.8 to 10.2.
    val rectangle = Rect(
        offset = Offset(stroke / 2f, size.height * 0.2f + stroke / 2f),
        size = Size(
            width = size.width - stroke,
            height = size.height * 0.6f - stroke,
        ),
    )
    val notch = rectangle.height * 0.2f
    val sides = androidx.compose.ui.graphics.Path().apply {
        addRoundRect(
            RoundRect(
                rect = rectangle,
                cornerRadius = CornerRadius(rectangle.height * 0.16f),
            ),
        )
    }
    val bites = androidx.compose.ui.graphics.Path().apply {
        // Each bite is a circle of radius notch centred on a side's midpoint, so half of it
        // overlaps the body.
        addOval(Rect(Offset(rectangle.left, rectangle.center.y), notch))
        addOval(Rect(Offset(rectangle.right, rectangle.center.y), notch))
    }
    // Subtracting the bites from the rounded rectangle leaves a notched outline, and stroking it
    // draws the notch edges too.
    drawPath(
        path = androidx.compose.ui.graphics.Path().apply { op(sides, bites, PathOperation.Difference) },
        color = tint,
        style = Stroke(width = stroke, join = StrokeJoin.Round),
    )
    // The tear line sits 68% across as two dashes, each notch long, starting 18% in from top and
    // bottom, leaving the middle open.
    val tearX = rectangle.left + rectangle.width * 0.68f
    drawLine(
        color = tint,
        start = Offset(tearX, rectangle.top + rectangle.height * 0.18f),
        end = Offset(tearX, rectangle.top + rectangle.height * 0.18f + notch),
        strokeWidth = stroke * 0.8f,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = tint,
        start = Offset(tearX, rectangle.bottom - rectangle.height * 0.18f - notch),
        end = Offset(tearX, rectangle.bottom - rectangle.height * 0.18f),
        strokeWidth = stroke * 0.8f,
        cap = StrokeCap.Round,
    )
}

/** A heart outline built from six cubic segments, mirrored around the centre line. */
private fun DrawScope.drawHeart(
    tint: Color,
    stroke: Float,
) {
    val left = stroke / 2f
    val right = size.width - stroke / 2f
    // The heart spans 12% to 90% of the height, inset by stroke/2; lobeBottom and notchTop set
    // where the lobes bulge and how deep the centre dip reaches.
    val top = size.height * 0.12f + stroke / 2f
    val bottom = size.height * 0.9f - stroke / 2f
    val centreX = size.width / 2f
    val height = bottom - top
    val lobeBottom = top + height * 0.55f
    val notchTop = top + height * 0.22f
    val heart = androidx.compose.ui.graphics.Path().apply {
        // The path starts at the bottom point, runs up the left side, over the left lobe into the
        // centre notch, then mirrors the same control fractions on the right before closing.
        moveTo(centreX, bottom)
        cubicTo(
            centreX - (centreX - left) * 0.55f,
            bottom - height * 0.28f,
            left,
            lobeBottom,
            left,
            top + height * 0.3f,
        )
        cubicTo(left, top + height * 0.08f, centreX - (centreX - left) * 0.75f, top, centreX - (centreX - left) * 0.5f, top)
        cubicTo(
            centreX - (centreX - left) * 0.22f,
            top,
            centreX,
            notchTop - (notchTop - top) * 0.4f,
            centreX,
            notchTop,
        )
        cubicTo(centreX, notchTop - (notchTop - top) * 0.4f, centreX + (right - centreX) * 0.22f, top, centreX + (right - centreX) * 0.5f, top)
        cubicTo(centreX + (right - centreX) * 0.75f, top, right, top + height * 0.08f, right, top + height * 0.3f)
        cubicTo(right, lobeBottom, centreX + (right - centreX) * 0.55f, bottom - height * 0.28f, centreX, bottom)
        close()
    }
    drawPath(
        path = heart,
        color = tint,
        style = Stroke(width = stroke, join = StrokeJoin.Round),
    )
}
