package com.ixlevo

import android.graphics.Canvas
import android.graphics.RectF
import kotlin.math.ceil

/**
 * The text share card: the wordmark at the top of the content area and the title, detail
 * and conditions block set against its bottom.
 */
class TextCard(val r: ShareCardRequest, val kit: Kit) {
    val c = r.content
    val dark = r.appearance == ShareCardAppearance.DARK
    val story = r.format == ShareCardFormat.STORY
    val textWidth = 308f
    val left = 26f
    /**
     * The content bounds come in px and are divided by 3 into the units used for layout here.
     */
    val top = r.format.contentYPx.first / 3f
    val bottom = r.format.contentYPx.last / 3f
    val ink = ShareCardInk.ink(dark).argb
    val soft = ShareCardInk.soft(dark).argb
    val title = c.exportTitle(r.now)

    // Qualifier lines, trimmed, blanks dropped, joined on one line with middle dots.
    val conditions = c.exportQualifiers(r.now)
        .split("\n").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ")

    fun titlePaint(size: Float) = kit.inter(size, 800, ink, -0.01f)
    /**
     * Room above the title is 12% of its size, rounded up. A size of 34 gives ceil(4.08) = 5.
     */
    fun accent(size: Float) = ceil(size * 0.12f)
    fun titleHeight(size: Float) = accent(size) + kit.measure(title, titlePaint(size), textWidth)
    // A title size reads when its words fit the width and it wraps to at most three lines.
    fun titleReads(size: Float): Boolean {
        val p = titlePaint(size)
        // The 3f allows a little slack over exactly three line heights.
        return kit.wordsFit(title, p, textWidth) && kit.measure(title, p, textWidth) <= 3f * kit.lineHeight(p) + 3f
    }
    fun detailPaint(s: Float) = kit.inter(12.5f * s, 600, ink)
    fun condPaint(s: Float) = kit.inter(8.5f * s, 400, soft)

    /** Height of the title, detail and conditions block. */
    fun block(s: Float, size: Float): Float {
        // Empty conditions add neither their height nor the 4f gap before them.
        val cond = if (conditions.isEmpty()) 0f else kit.measure(conditions, condPaint(s), textWidth)
        return titleHeight(size) +
            12f +
            kit.measure(c.textDetailLine, detailPaint(s), textWidth) +
            (if (cond > 0f) 4f + cond else 0f)
    }

    fun plan(): ShareCardPlan {
        val contentHeight = bottom - top

        // Wordmark widths, largest first.
        val tSpaces = if (story) listOf(264f, 220f, 176f) else listOf(216f, 180f, 144f)
        // Gap between the wordmark and the text block.
        val gap = if (story) 24f else 16f
        val tPuks = if (story) listOf(34f, 30f, 27f, 24f, 21f, 18f) else listOf(28f, 24f, 21f, 18f, 16f)
        // Sizes stay largest first. If none reads, the smallest is still tried, so the loop always
        // has a candidate.
        val candidatesSize = tPuks.filter { titleReads(it) }.ifEmpty { listOf(tPuks.last()) }

        // Text scale first, then wordmark width, then title size; the first combination that fits wins.
        for (ps in listOf(1f, 0.92f, 0.84f)) for (w in tSpaces) for (lh in candidatesSize) {
            val h = block(ps, lh)
            // 0.36446872 is the wordmark's height-to-width ratio.
            if (ceil(0.36446872f * w) + gap + h <= contentHeight) return make(true, ps, w, lh)
        }
        // When nothing fits, the plan falls back to the smallest scale, width and size, marked as
        // not fitting.
        return make(false, 0.84f, tSpaces.last(), candidatesSize.last())
    }

    fun make(fits: Boolean, s: Float, w: Float, size: Float): ShareCardPlan {
        return ShareCardPlan(fits, size, s) { canvas: Canvas ->
            canvas.fill(ShareCardInk.surface(dark).argb, 360f, r.format.heightPt.toFloat())
            val wordmarkHeight = ceil(0.36446872f * w)
            kit.wordmark(canvas, c.spanish, RectF(left, top, left + w, wordmarkHeight + top),
                ShareCardInk.wordmarkStops(ShareColorway.at(r.colorway), dark))
            // The text block ends at the bottom of the content area; draws follow the order block() measures.
            var y = bottom - block(s, size)
            // The title is drawn `accent` lower, which matches the space titleHeight counts above
            // it.
            kit.draw(canvas, title, titlePaint(size), left, y + accent(size), textWidth)
            y += titleHeight(size) + 12f
            kit.draw(canvas, c.textDetailLine, detailPaint(s), left, y, textWidth)
            y += kit.measure(c.textDetailLine, detailPaint(s), textWidth)
            // The 4f gap matches the one block() adds before the conditions.
            if (conditions.isNotEmpty()) kit.draw(canvas, conditions, condPaint(s), left,
                y + 4f, textWidth)
        }
    }
}
