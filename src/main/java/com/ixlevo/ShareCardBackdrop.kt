/*
 * Paints procedural share-card backdrops onto an Android Canvas. slosh fills the base colour,
 * draws its shapes into a quarter-resolution bitmap that blurred softens with repeated box-blur
 * passes, then scales it back up. holographic layers a tinted fill, a linear gradient and a
 * rotated sweep sheen instead. Both finish with grain, whose motes come from grainMarks driven by
 * Lcg, so equal seeds place equal motes. setBlend is the shared route for choosing a blend: a
 * BlendMode on API 29+, or a PorterDuff xfermode with adjusted alpha before that.
 */
package com.ixlevo

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Procedural share-card backdrops: the colourway slosh, the holographic
 * sheen and the grain laid over both. Placements come from a seeded LCG,
 * so the same seed always gives the same picture.
 */
object ShareCardBackdrop {

    /**
     * A 64-bit linear congruential generator returning values in [0, 1].
     */
    class Lcg(seed: Long) {
        private var value: Long = seed
        fun next(): Double {
            // The multiply and add overflow and wrap modulo 2^64 in Long arithmetic, which is the
            // step of the generator rather than an error.
            value = value * 6364136223846793005L + 1442695040888963407L
            // Takes the top 32 bits as an unsigned value from 0 to 4294967295 and divides by that
            // maximum, so both 0.0 and 1.0 can be returned.
            return (value ushr 32) / 4.294967295E9
        }
    }

    /** `(x, y, width, height, light)` for each grain mote. */
    fun grainMarks(seed: Long, w: Float, h: Float): List<FloatArray> {
        val rng = Lcg(seed)
        // Each mote draws exactly three values, in the order x, y, size, so reordering these lines
        // moves every mote for a given seed.
        return List(3_200) {
            val x = (rng.next() * w).toFloat()
            val y = (rng.next() * h).toFloat()
            // Base width runs from 0.3 to 1.4 points.
            var size = (0.3 + rng.next() * 1.1).toFloat()
            // Indices 0, 11, 22 and so on are tripled, giving widths up to 4.2.
            if (it % 11 == 0) size *= 3f
            // Height is fixed at 0.45, so motes are flat ovals; even indices are light and odd
            // ones dark.
            floatArrayOf(x, y, size, 0.45f, if (it % 2 == 0) 1f else 0f)
        }
    }

    /** Micro-mottling motes over an area, placed by the seeded LCG. */
    fun grain(
        canvas: Canvas,
        seed: Long,
        w: Float,
        h: Float,
        blend: ShareBlend = ShareBlend.SOFT_LIGHT,
        opacity: Float = 1f,
    ) {
        // Defer the blend + opacity to the offscreen layer's composite
        // instead of applying them to every single mote.
        val saveCount = canvas.saveLayer(0f, 0f, w, h, Paint().also {
            // The layer paint carries the blend and opacity, so the motes below draw plainly and
            // are composited together once.
            setBlend(it, blend, opacity)
        })
        // Alpha 61 is about 0.24 of 255.
        val light = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(61, 255, 255, 255) }  // white 0.24
        val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(51, 0, 0, 0) }         // black 0.20
        val rect = RectF()
        for (m in grainMarks(seed, w, h)) {
            // m = [x, y, width, height, light]
            val x = m[0]; val y = m[1]; val size = m[2]
            rect.set(x, y, x + size, y + m[3])
            canvas.drawOval(rect, if (m[4] > 0) light else dark)
        }
        // Restoring composites the whole mote layer onto the canvas using the layer paint's blend.
        canvas.restoreToCount(saveCount)
    }

    /** The two Canvas blending backends (pre-29 and API 29+). */
    fun setBlend(paint: Paint, mode: ShareBlend, opacity: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29.blend(paint, mode)
            // For example, opacity 0.6 gives alpha 153.
            paint.alpha = (opacity * 255).toInt()
        } else {
            val (porter, alphaFactor) = when (mode) {
                // Soft light -> overlay at half opacity approximates it without an API 29 blend mode.
                ShareBlend.SOFT_LIGHT -> PorterDuff.Mode.OVERLAY to 0.5f
                ShareBlend.SCREEN -> PorterDuff.Mode.SCREEN to 1f
                ShareBlend.MULTIPLY -> PorterDuff.Mode.MULTIPLY to 1f
                ShareBlend.NORMAL -> PorterDuff.Mode.SRC_OVER to 1f
            }
            paint.xfermode = PorterDuffXfermode(porter)
            // For example, SOFT_LIGHT at opacity 0.6 gives 0.6 × 0.5 × 255 = 76.5, truncated to
            // 76.
            paint.alpha = (opacity * alphaFactor * 255).toInt()
        }
    }

    @RequiresApi(29)
    private object Api29 {
        /**
         * Called only when SDK_INT is at least 29, because Paint.blendMode requires that level.
         */
        fun blend(paint: Paint, mode: ShareBlend) {
            paint.blendMode = when (mode) {
                ShareBlend.SOFT_LIGHT -> BlendMode.SOFT_LIGHT
                ShareBlend.SCREEN -> BlendMode.SCREEN
                ShareBlend.MULTIPLY -> BlendMode.MULTIPLY
                ShareBlend.NORMAL -> BlendMode.SRC_OVER
            }
        }
    }

    /** The colorway backdrop: base fill, blurred slosh shapes and grain. */
    fun slosh(
        canvas: Canvas,
        colorway: ShareColorway,
        liquid: Boolean,
        w: Float,
        h: Float,
        pxPerPt: Float,
    ) {
        val colors = colorway.colors
        // A colorway missing from the catalog gives -1, which is coerced to 0, so the seed ranges
        // over 0 to 4.
        val index = ShareColorway.catalog.indexOfFirst { it.id == colorway.id }.coerceAtLeast(0)
        val seed = index % 5

        // Base fill, then the slosh shapes, softened through a downscaled box blur.
        canvas.drawRect(0f, 0f, w, h, Paint().also { it.color = colors[0].argb })

        // Blur spread in points; at w = 360, liquid gives max(14, 19.8) = 19.8, otherwise max(24,
        // 36) = 36.
        val spread = if (liquid) maxOf(14f, w * 0.055f) else maxOf(24f, w * 0.10f)
        val blur = blurred(w, h, pxPerPt, spread) { im ->
            val spill = Path()
            spill.moveTo(-0.2f * w, 0.12f * h)
            // Control points lie outside the 0 to 1 range of w and h, so the filled region runs
            // past the card edges; the seed shifts one control point.
            spill.cubicTo(0.45f * w, -0.22f * h, (0.3f + seed * 0.05f) * w, 0.75f * h, 1.2f * w, 0.38f * h)
            spill.cubicTo(1.12f * w, 1.2f * h, -0.1f * w, 0.33f * h, -0.2f * w, 0.83f * h)
            spill.close()
            // Colours 0, 1 and 2 are read, so a colorway needs at least three.
            im.drawPath(spill, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colors[1].argb })
            val lower = Path()
            lower.moveTo(0.48f * w, -0.2f * h)
            lower.cubicTo((1.45f - seed * 0.07f) * w, 0.25f * h, -0.3f * w, 0.52f * h, 0.22f * w, 1.18f * h)
            lower.lineTo(1.3f * w, 1.2f * h)
            lower.lineTo(1.3f * w, -0.2f * h)
            lower.close()
            im.drawPath(lower, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = withAlpha(colors[2], 0.9) })
            if (liquid) {
                ellipse(im, w / 2f - 0.24f * w, h / 2f - 0.19f * h, 1.05f * w, 0.44f * h,
                    seed * 7f - 28f, 0.5f * w, colors[2].argb, withAlpha(colors[1], 0.18))
                ellipse(im, w / 2f + 0.25f * w, h / 2f + 0.27f * h, 0.9f * w, 0.4f * h,
                    34f - seed * 6f, 0.4f * w, withAlpha(colors[0], 0.85), withAlpha(colors[2], 0.12))
            }
        }
        // Draws the small bitmap stretched to the full card with filtering, which further smooths
        // the upscale.
        canvas.drawBitmap(blur, null, RectF(0f, 0f, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
        // The bitmap is recycled right after drawing and must not be used afterwards.
        blur.recycle()
        // For example, seed 2 gives grain seed 221.
        grain(canvas, seed * 101L + 19L, w, h)
    }

    /** The graded-holographic backdrop, from the card face's gradient + soft-light + grain. */
    fun holographic(canvas: Canvas, dark: Boolean, w: Float, h: Float) {
        canvas.drawRect(
            0f, 0f, w, h,
            Paint().also { it.color = if (dark) rgb(0.07, 0.055, 0.12) else rgb(0.93, 0.92, 0.97) },
        )
        val stops = intArrayOf(
            rgb(1.0, 0.70, 0.90), rgb(0.70, 0.90, 1.0), rgb(0.79, 1.0, 0.76),
            rgb(1.0, 0.96, 0.69), rgb(1.0, 0.76, 0.94), rgb(0.73, 0.76, 1.0),
        )
        val paint = Paint().apply {
            shader = LinearGradient(-0.2f * w, 0f, 1.2f * w, h, stops, null, Shader.TileMode.CLAMP)
        }
        // Dark cards screen the gradient at 0.60 opacity; light cards draw it normally at 0.95.
        setBlend(paint, if (dark) ShareBlend.SCREEN else ShareBlend.NORMAL, if (dark) 0.60f else 0.95f)
        canvas.drawRect(0f, 0f, w, h, paint)
        // The foil's prismatic sheen: soft-light at full strength over the gradient.
        val sheen = intArrayOf(
            Color.argb(0, 255, 255, 255), Color.argb(89, 255, 255, 255), Color.argb(0, 255, 255, 255),
            Color.argb(77, 161, 219, 255), Color.argb(0, 255, 255, 255),
            Color.argb(77, 255, 191, 240), Color.argb(0, 255, 255, 255),
        )
        val cx = 0.6f * w
        val cy = 0.4f * h
        val shader = SweepGradient(cx, cy, sheen, null).apply {
            val matrix = Matrix()
            // Rotates the sweep 210 degrees about its centre, which sets the angle where the first
            // sheen stop begins.
            matrix.setRotate(210f, cx, cy)
            setLocalMatrix(matrix)
        }
        val s = Paint().apply {
            setBlend(this, ShareBlend.SOFT_LIGHT, 1f)
        }
        // The sheen rect is drawn into a layer composited with soft light, so the blend applies
        // once to the whole sheen.
        val saveCount = canvas.saveLayer(0f, 0f, w, h, s)
        canvas.drawRect(0f, 0f, w, h, Paint().also { it.shader = shader })
        canvas.restoreToCount(saveCount)
        // A fixed grain seed makes the holographic grain identical on every card.
        grain(canvas, 41L, w, h, opacity = 0.6f)
    }

    private fun ellipse(
        c: Canvas, x: Float, y: Float, w: Float, h: Float,
        angle: Float, radius: Float, inner: Int, outer: Int,
    ) {
        c.save()
        // Rotating about the ellipse centre tilts it in place; the radial gradient shares that
        // centre.
        c.rotate(angle, x, y)
        val rect = RectF(x - w / 2f, y - h / 2f, x + w / 2f, y + h / 2f)
        c.drawOval(rect, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(x, y, radius, inner, outer, Shader.TileMode.CLAMP)
        })
        c.restore()
    }

    /** Render into a quarter-resolution bitmap and box-blur it 3 times. */
    private fun blurred(
        w: Float, h: Float, pxPerPt: Float, sigmaPt: Float,
        content: (Canvas) -> Unit,
    ): Bitmap {
        // Pixels per point in the small bitmap; with pxPerPt 3 it is 0.75, so w = 360 gives bw =
        // 270.
        val shrink = pxPerPt / 4f
        val bw = maxOf(1, (w * shrink).toInt())
        val bh = maxOf(1, (h * shrink).toInt())
        val small = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val sc = Canvas(small)
        // Lets the content lambda draw in points while landing on the smaller pixel grid.
        sc.scale(bw / w, bh / h)  // the canvas is in points, pixels quarter size
        content(sc)
        // Spread converted to small-bitmap pixels, at least 1; for example 19.8 × 0.75 = 14.85
        // becomes 14.
        val radius = maxOf(1, (sigmaPt * shrink).toInt())
        val px = IntArray(bw * bh)
        small.getPixels(px, 0, bw, 0, 0, bw, bh)
        // Three box blurs in a row approximate a Gaussian blur.
        repeat(3) { boxBlur(px, bw, bh, radius) }
        small.setPixels(px, 0, bw, 0, 0, bw, bh)
        // The caller owns the returned bitmap and must recycle it.
        return small
    }

    /** One horizontal box-blur pass then one vertical pass over ARGB pixels. */
    internal fun boxBlur(px: IntArray, w: Int, h: Int, r: Int) {
        // Scratch buffer: the horizontal pass writes into tmp, and the vertical pass writes back
        // into px.
        val tmp = IntArray(px.size)
        pass(px, tmp, w, h, r, horizontal = true)
        pass(tmp, px, w, h, r, horizontal = false)
    }

    private fun pass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val outer = if (horizontal) h else w
        val inner = if (horizontal) w else h
        // Each output averages 2r + 1 samples; integer division truncates each channel.
        val div = r * 2 + 1
        for (a in 0 until outer) {
            var sumA = 0; var sumR = 0; var sumG = 0; var sumB = 0
            fun at(i: Int): Int {
                // Indices past either end are clamped, so edge pixels are repeated to fill the
                // window.
                val x = i.coerceIn(0, inner - 1)
                return if (horizontal) src[a * w + x] else src[x * w + a]
            }
            // Sums the window centred on position 0 before sliding it along the line.
            for (i in -r..r) {
                val c = at(i); sumA += c ushr 24; sumR += (c shr 16) and 0xff
                sumG += (c shr 8) and 0xff; sumB += c and 0xff
            }
            for (b in 0 until inner) {
                val out = ((sumA / div) shl 24) or ((sumR / div) shl 16) or
                    ((sumG / div) shl 8) or (sumB / div)
                if (horizontal) dst[a * w + b] = out else dst[b * w + a] = out
                // Slides the window one step: adds the sample entering on the right and removes
                // the one leaving on the left.
                val add = at(b + r + 1); val sub = at(b - r)
                sumA += (add ushr 24) - (sub ushr 24)
                sumR += ((add shr 16) and 0xff) - ((sub shr 16) and 0xff)
                sumG += ((add shr 8) and 0xff) - ((sub shr 8) and 0xff)
                sumB += (add and 0xff) - (sub and 0xff)
            }
        }
    }

    private fun rgb(r: Double, g: Double, b: Double): Int = ShareRGB(r, g, b).argb
    /**
     * Replaces only the alpha byte; for example, a = 0.9 gives 229.
     */
    private fun withAlpha(c: ShareRGB, a: Double): Int =
        (c.argb and 0x00FFFFFF) or (((a * 255).toInt() and 0xff) shl 24)
}
