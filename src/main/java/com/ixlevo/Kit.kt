package com.ixlevo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.max

/**
 * Typography and drawing helpers for share cards. Text is laid out with [StaticLayout], which
 * reports the wrapped height up front.
 */
class Kit(val fonts: ShareCardFonts, /** resolution scale: points * pxPerPt = pixels */ val pxPerPt: Float) {

    /** Paint using the Inter variable font at [weight], falling back to Nimbus Roman without Inter. */
    fun inter(size: Float, weight: Int, color: Int, kernEm: Float = 0f): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            letterSpacing = kernEm
            // Inter's weight is set through the 'wght' variation axis. Without Inter, weights of
            // 600 and above map to Nimbus bold.
            val typeface = fonts.inter
            if (typeface != null) {
                this.typeface = typeface
                setFontVariationSettings("'wght' $weight")
            } else {
                // Fall back to the matching Nimbus Roman instance.
                this.typeface = if (weight >= 600) fonts.nimbusBold else fonts.nimbusRegular
            }
        }

    /** Paint using Nimbus Roman, regular or bold. */
    fun nimbus(size: Float, bold: Boolean, color: Int, kernEm: Float = 0f): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            letterSpacing = kernEm
            typeface = if (bold) fonts.nimbusBold else fonts.nimbusRegular
        }

    /**
     * The width is truncated to whole pixels and kept at least 1, so zero or negative widths still
     * build a layout. includePad is off, so the height comes from line metrics alone, and extra
     * adds fixed spacing between lines.
     */
    fun layout(
        text: String,
        paint: TextPaint,
        width: Float,
        align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
        extra: Float = 0f
    ): StaticLayout = StaticLayout.Builder
        .obtain(text, 0, text.length, paint, max(1, width.toInt()))
        .setAlignment(align)
        .setIncludePad(false)
        .setLineSpacing(extra, 1f)
        .build()

    /** Height of [text] wrapped at [width] plus 2, or 0 for empty text. */
    fun measure(text: String, paint: TextPaint, width: Float, extra: Float = 0f): Float =
        if (text.isEmpty()) 0f else layout(text, paint, width, extra = extra).height + 2f

    /**
     * Ascent is negative, so this is the full glyph height rounded up. For example, ascent -18.4
     * and descent 4.9 give 24.
     */
    fun lineHeight(paint: TextPaint): Float {
        val metrics = paint.fontMetrics
        return kotlin.math.ceil((metrics.descent - metrics.ascent).toDouble()).toFloat()
    }

    /**
     * True when every word fits the wrap width. A word wider than the width cannot break inside a
     * glyph run and overflows its line instead.
     */
    fun wordsFit(text: String, paint: TextPaint, width: Float): Boolean =
        text.split(Regex("\\s+")).all { paint.measureText(it) <= width }

    fun draw(
        canvas: Canvas,
        text: String,
        paint: TextPaint,
        x: Float,
        y: Float,
        width: Float,
        align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
        extra: Float = 0f
    ) {
        // Returning here keeps save and restore balanced and skips laying out empty text.
        if (text.isEmpty()) return
        canvas.save()
        canvas.translate(x, y)
        layout(text, paint, width, align, extra).draw(canvas)
        canvas.restore()
    }

    /** The wordmark image tinted with the accent gradient over its ink shapes. */
    fun wordmark(canvas: Canvas, spanish: Boolean, box: RectF, stops: List<ShareRGB>, fit: Boolean = false) {
        val wordmark = if (spanish) fonts.wordmarkSpanish else fonts.wordmark
        wordmark ?: return

        var target = box
        if (fit) {
            // Fit mode uses the largest width whose height, at 0.36446872 of the width, fits the
            // box. The result is left-aligned and vertically centered. For example, a 200×50 box
            // gives about 137.2×50.
            val width = kotlin.math.min(box.width(), box.height() / 0.36446872f)
            val height = width * 0.36446872f
            target = RectF(box.left, box.centerY() - height / 2, box.left + width, box.centerY() + height / 2)
        }
        canvas.save()
        // Drawing continues in pixel units, so the layer and the drawable's integer bounds are
        // truncated at pixel rather than point resolution.
        val unit = 1f / pxPerPt
        canvas.scale(unit, unit)
        val px = RectF(
            target.left * pxPerPt, target.top * pxPerPt,
            target.right * pxPerPt, target.bottom * pxPerPt
        )

        // Clip the gradient to the glyph shapes by masking it with the wordmark's own alpha.
        val save = canvas.saveLayer(px, null)
        val mask = Rect(px.left.toInt(), px.top.toInt(), px.right.toInt(), px.bottom.toInt())
        wordmark.setTint(Color.BLACK) // any opaque color; only the drawn alpha matters
        wordmark.bounds = mask
        wordmark.draw(canvas)
        val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                px.left, px.top, px.right, px.bottom,
                stops.map { it.argb }.toIntArray(), null, Shader.TileMode.CLAMP
            )
            // SRC_IN keeps the gradient only where the wordmark left alpha, with that alpha as its
            // coverage.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
        canvas.drawRect(px, gradientPaint)
        // This composites the tinted layer onto the card. The following restore undoes the pixel
        // scale.
        canvas.restoreToCount(save)
        canvas.restore()
    }

    /**
     * Poster art aspect-fit and centered in [box], with rounded corners and a black drop shadow
     * (offset 8, blur 11) of the given alpha.
     */
    fun posterArt(canvas: Canvas, bitmap: Bitmap, box: RectF, shadowAlpha: Double) {
        // The smaller ratio makes the whole bitmap fit the box. For example, a 400×600 bitmap in a
        // 200×200 box scales by 1/3 to 133.3×200.
        val scale = minOf(box.width() / bitmap.width, box.height() / bitmap.height)
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val rect = RectF(
            box.centerX() - width / 2, box.centerY() - height / 2,
            box.centerX() + width / 2, box.centerY() + height / 2
        )
        // An opaque black rounded rect casts the shadow behind the image. shadowAlpha runs from 0
        // to 1 and is scaled to 0..255.
        canvas.drawRoundRect(
            rect,
            4f,
            4f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                setShadowLayer(11f, 0f, 8f, Color.argb((shadowAlpha * 255).toInt(), 0, 0, 0))
            }
        )
        canvas.save()
        // The clip rounds the bitmap's corners to the same 4-unit radius as the shadow rect.
        canvas.clipPath(Path().apply {
            addRoundRect(rect, 4f, 4f, Path.Direction.CW)
        })
        canvas.drawBitmap(bitmap, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
    }

    /** Flyer pixels aspect-fit, vertically centered and either left-aligned or horizontally centered. */
    fun flyer(canvas: Canvas, bitmap: Bitmap, box: RectF, alignStart: Boolean = false) {
        val scale = minOf(box.width() / bitmap.width, box.height() / bitmap.height)
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        // alignStart pins the image to the box's left edge. Otherwise the leftover width is split
        // evenly on both sides.
        val x = if (alignStart) box.left else box.left + (box.width() - width) / 2
        val y = box.top + (box.height() - height) / 2
        canvas.drawBitmap(
            bitmap, null, RectF(x, y, x + width, y + height),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        )
    }
}
