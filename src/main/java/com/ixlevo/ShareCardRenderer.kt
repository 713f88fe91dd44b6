package com.ixlevo

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * The share-card renderer: lays out and draws the request's design, and
 * renders it into bitmaps for previews and export.
 */
object ShareCardRenderer {
    /** Wordmark width / height. */
    const val WORDMARK_ASPECT = 0.36446872f

    /** Lays out the request's design at [pxPerPt] pixels per point. */
    fun plan(request: ShareCardRequest, fonts: ShareCardFonts, pxPerPt: Float = 3f): ShareCardPlan {
        val warmup = Kit(fonts, pxPerPt)
        return when (request.design) {
            ShareCardDesign.TEXT -> TextCard(request, warmup).plan()
            ShareCardDesign.TICKET -> TicketCard(request, warmup).plan()
            ShareCardDesign.LIQUID -> LiquidCard(request, warmup).plan()
        }
    }

    /**
     * Draws the card into a bitmap [pxWidth] wide, with the canvas scaled
     * so the layout works in points, and returns it with its plan.
     */
    fun preview(
        request: ShareCardRequest,
        fonts: ShareCardFonts,
        pxWidth: Int = request.format.widthPx,
    ): Pair<Bitmap, ShareCardPlan> {
        // The default pxWidth gives 3 px per point. A 540 px preview gives 1.5, so a STORY bitmap
        // is 960 px tall.
        val scale = pxWidth.toFloat() / request.format.widthPt
        val plan = plan(request, fonts, scale)
        // The height is truncated to whole pixels.
        val bitmap = Bitmap.createBitmap(
            pxWidth,
            (request.format.heightPt * scale).toInt(),
            Bitmap.Config.ARGB_8888,
        )
        // The canvas is scaled so the plan draws in points at any bitmap width.
        plan.draw(Canvas(bitmap).apply { scale(scale, scale) })
        return bitmap to plan
    }

    /** The export bitmap, or null when the content doesn't fit. */
    fun render(request: ShareCardRequest, fonts: ShareCardFonts): Bitmap? {
        val (bitmap, plan) = preview(request, fonts)
        // A card that doesn't fit is recycled here, so callers never receive a bitmap for it.
        if (!plan.fits) {
            bitmap.recycle()
            return null
        }
        return bitmap
    }
}
