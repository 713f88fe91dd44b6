/*
 * Lays out and paints a ticket-stub share card for one request. Construction fixes geometry,
 * colours and the time size. plan() then picks a title size and a detail scale by measuring the
 * header, info band, detail rows and footer against the stub's height. It passes them to make(),
 * which returns a plan whose drawing lambda paints everything from top to bottom. The drawing
 * reuses the same height functions, so drawn positions match the measured ones.
 */
package com.ixlevo

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.text.Layout
import android.text.TextPaint
import java.util.Locale

/** The ticket-stub share card: measures its blocks and draws them onto a canvas. */
internal class TicketCard(
    val r: ShareCardRequest,
    val kit: Kit,
) {
    val c = r.content
    val dark = r.appearance == ShareCardAppearance.DARK
    val story = r.format == ShareCardFormat.STORY
    val colorway = ShareColorway.at(r.colorway)
    val inset = 40f
    val width = 280f
    /**
     * In story format the stub spans a fixed 84 to 468. Other formats run from 40 down to 40 above
     * the format height.
     */
    val top = if (story) 84f else 40f
    val bottom =
        if (story) 468f else r.format.heightPt - 40f
    val surface = if (dark) ShareRGB(0.22, 0.22, 0.22) else ShareRGB(0.82, 0.82, 0.82)
    val ink = surface.readableInk
    val inkInt = ink.argb
    /**
     * The flyer counts only when the request also enables artwork. When it is null, plan reserves
     * no art height and make may draw the relative-time pill instead.
     */
    val flyer: Bitmap? = r.flyer?.takeIf { r.artworkEnabled }
    /**
     * Wrapped text height plus 3pt padding, or 0 for empty text so absent fields take no space.
     * Callers that need the bare text height subtract the 3 again.
     */
    fun h(text: String, p: TextPaint, w: Float, leading: Float = 0f): Float =
        if (text.isEmpty()) 0f else kit.layout(text, p, w, extra = leading).height + 3f
    val title = c.exportTitle(r.now)
    fun head(size: Float): TextPaint = kit.nimbus(size, true, inkInt)
    /**
     * The title, a 15pt gap, then the taller of the two header columns, never less than 10.
     */
    fun headerHeight(size: Float) =
        h(title, head(size), width) + 15 +
            maxOf(h(location, meta, leftW), h(eyebrow, meta, rightW), 10f)
    val relative = c.relative(r.now)
    val locale: Locale = if (c.spanish) Locale.forLanguageTag("es") else Locale.US
    val eyebrow = c.descriptor.uppercase(locale)
    val location = c.locationLabel.uppercase(locale)
    /**
     * Splits the 268pt left after the 12pt gutter in a 144:298 ratio: about 129.5 for location and
     * 138.5 for eyebrow.
     */
    val leftW = (width - 12) * 144 / 298
    val rightW = width - 12 - leftW
    /**
     * The date/time divider sits 147pt in. The time column starts 12 past it and its 109pt end
     * exactly at 268, inside the 280 width.
     */
    val dateCol = width - 133
    val timeW = 109f
    val time = c.shownTime
    val meta = kit.nimbus(8f, true, inkInt)
    // Largest time size whose text stays within a single line's height.
    val timeSize = (if (story) listOf(29f, 24f, 20f, 16f, 13f, 10f) else listOf(20f, 16f, 13f, 10f))
        .firstOrNull { h(time, kit.nimbus(it, true, 0), timeW) <= it * 1.35f + 3 }
        ?: 10f
    val zonePaint = kit.nimbus(6f, false, inkInt)
    /**
     * The band is at least 63 (story) or 55. It grows when a plain date string wraps, or when time
     * plus zone label plus 22/12 padding is taller.
     */
    val bandHeight = maxOf(
        if (story) 63f else 55f,
        if (c.dateParts != null) {
            if (story) 63f else 55f
        } else {
            h(c.date, kit.nimbus(13f, true, 0), dateCol - 12) + 16
        },
        h(time, kit.nimbus(timeSize, true, 0), timeW) +
            h(c.timeZoneLabel, zonePaint, timeW) + if (story) 22f else 12f,
    )

    /**
     * List order is draw order, and empty texts are dropped so they leave no gap. s scales every
     * row size together.
     */
    fun rows(s: Float): List<Pair<String, TextPaint>> = listOf(
        c.shownVenue to kit.nimbus(13f * s, true, inkInt),
        c.address to kit.nimbus(10f * s, false, inkInt),
        c.recurrence to kit.nimbus(9f * s, false, inkInt),
        c.admission to kit.nimbus(10f * s, true, inkInt),
        c.exportQualifiers(r.now) to kit.nimbus(9f * s, false, inkInt),
    )
        .filter { (text, _) -> text.isNotEmpty() }
    /**
     * Each row is counted with leading of 0.28 × its text size plus a 4pt gap, and the trailing
     * gap is removed. For example, two 20pt-high rows give 20+4+20+4−4 = 44.
     */
    fun detailHeight(s: Float) = rows(s).fold(0.0) { sum, (text, paint) ->
        sum + (h(text, paint, width, paint.textSize * 0.28f) + 4)
    }.toFloat() - if (rows(s).isEmpty()) 0f else 4f

    fun attributionPaint(s: Float): TextPaint = kit.nimbus(12f * s, true, inkInt)
    /**
     * The 32pt floor fits the 24pt-tall wordmark. The attribution wraps in the 196pt right column.
     */
    fun footerHeight(s: Float) = maxOf(
        32f,
        h(c.attribution, attributionPaint(s), width - 84, s * 12f * 0.28f),
    )

    fun roomForArt(s: Float, size: Float): Float {
        // The first three terms reduce to bottom − top. The final 40 covers the four 10pt gaps
        // around the art, band, rows and footer. The result can be negative.
        return r.format.heightPt - top - (r.format.heightPt - bottom) - headerHeight(size) -
            bandHeight - detailHeight(s) - footerHeight(s) - 40
    }

    fun plan(): ShareCardPlan {
        // The first size whose title fits in roughly two lines (2.65 × size + 3) wins, falling
        // back to the smallest size.
        val titleSize = (if (story) listOf(24f, 22f, 20f, 18f) else listOf(20f, 18f, 16f))
            .firstOrNull { h(title, head(it), width) <= it * 2.65f + 3 } ?: (if (story) 18f else 16f)
        // Largest detail scale that still leaves the artwork its minimum height.
        val reserved = flyer?.let { if (story) 52f else 40f } ?: 0f
        // Without a flyer reserved is 0, so scale 1 wins whenever any room is left.
        val scale = listOf(1f, 0.92f, 0.84f).firstOrNull { roomForArt(it, titleSize) >= reserved }
        // When no scale fits, it still draws at 0.84 and flags fits false. The art height is then
        // clamped to 0.
        return make(scale != null, scale ?: 0.84f, titleSize)
    }

    /** Blends both colorway ends toward ink until every sample along the gradient
     *  keeps 4.5:1 contrast against the surface; solid ink if no blend does. */
    fun attributionStops(): List<ShareRGB> {
        val stops = colorway.colors
        // t steps from 0.00 to 1.00 by 0.01, and each candidate is checked at 33 sample points.
        // The first passing t is returned, keeping the colours as close to the colorway as
        // possible. At t = 1 both ends equal ink, the same pair the fallback returns.
        for (endpointMix in 0..100) {
            val t = endpointMix / 100.0
            val start = stops.first().mix(ink, t)
            val end = stops.last().mix(ink, t)
            if ((0..32).all { start.mix(end, it / 32.0).contrast(surface) >= 4.5 }) {
                return listOf(start, end)
            }
        }
        return listOf(ink, ink)
    }

    fun make(fits: Boolean, s: Float, size: Float) = ShareCardPlan(fits, size, s) { canvas ->
        val height = r.format.heightPt.toFloat()
        if (r.background == ShareCardBackground.HOLOGRAPHIC) {
            ShareCardBackdrop.holographic(canvas, dark, 360f, height)
        } else {
            ShareCardBackdrop.slosh(canvas, colorway, false, 360f, height, kit.pxPerPt)
        }
        // The plate extends 16pt past the stub on every side, e.g. x from 24 to 336.
        val plate = RectF(
            inset - 16,
            top - 16,
            inset + width + 16,
            bottom + 16,
        )
        // Rounded plate behind the stub, outlined by a gradient rim.
        val stubFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (dark) {
                Color.argb(198, 0, 0, 0)
            } else {
                Color.argb(209, 255, 255, 255)
            }
        }
        canvas.drawRoundRect(plate, 22f, 22f, stubFill)
        // Start and end alpha of the white rim gradient, running from the top-left corner to the
        // bottom-right.
        val stubRim = if (dark) {
            0.28 to 0.06
        } else {
            0.95 to 0.35
        }
        // Inset by half the 1pt stroke so the rim stays inside the plate. The radius shrinks to
        // 21.5 to match.
        val rimRect = RectF(plate.left + 0.5f, plate.top + 0.5f, plate.right - 0.5f, plate.bottom - 0.5f)
        val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            shader = LinearGradient(
                plate.left, plate.top, plate.right, plate.bottom,
                ShareRGB.WHITE.alpha(stubRim.first), ShareRGB.WHITE.alpha(stubRim.second),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRoundRect(rimRect, 21.5f, 21.5f, rimPaint)

        val titleTop = top + 1
        kit.draw(canvas, title, head(size), inset, titleTop, width)
        // Bare title height plus 6. The header then starts 6.5 lower, clearing the 0.5pt rule.
        val ruleY = titleTop + (h(title, head(size), width) - 3 + 6)
        canvas.drawRect(inset, ruleY, inset + width, ruleY + 0.5f, Paint().apply { color = ink.alpha(0.35) })
        // Header block: location left (wrapping), eyebrow right.
        val headY = ruleY + 6.5f
        kit.draw(canvas, location, meta, inset, headY, leftW)
        kit.draw(canvas, eyebrow, meta, inset + leftW + 12, headY, rightW, Layout.Alignment.ALIGN_OPPOSITE)
        // Derived from headerHeight and roomForArt, exactly as plan measured them.
        val artTop = top + headerHeight(size) + 10
        val artHeight = maxOf(0f, roomForArt(s, size))
        val art = flyer
        if (art != null) {
            kit.flyer(canvas, art, RectF(inset, artTop, inset + width, artTop + artHeight))
        } else if (relative != null && artHeight >= 32f) {
            val rel = kit.nimbus(s * 17f, false, inkInt).apply { textSkewX = -0.2f }
            val w = rel.measureText(relative)
            val lineH = kit.lineHeight(rel)
            val pill = RectF(inset, artTop + artHeight - lineH - 12, inset + w + 12, artTop + artHeight)
            // Alpha works out to 15 on dark and 114 on light.
            canvas.drawRect(pill, Paint().apply { color = Color.argb((255 * (if (dark) 0.06 else 0.45)).toInt(), 255, 255, 255) })
            kit.draw(canvas, relative, rel, pill.left + 6, pill.top + 6, 2 + w)
        }
        // Info band — date | time.
        val bandTop = artTop + (artHeight + 10)
        val parts = c.dateParts
        if (parts != null) {
            val weekday = kit.nimbus(8f, true, inkInt, 0.1f)
            val month = kit.nimbus(if (story) 20f else 17f, true, inkInt)
            val day = kit.nimbus(if (story) 36f else 28f, true, inkInt, -1f / (if (story) 36f else 28f))
            val year = kit.nimbus(7f, false, inkInt)
            val stackH = kit.lineHeight(weekday) + 2 + kit.lineHeight(day) + 2 + kit.lineHeight(year)
            // Centres the weekday/day/year stack vertically in the band.
            val dateTop = bandTop + (bandHeight - stackH) / 2
            kit.draw(canvas, parts.weekday.uppercase(locale), weekday, inset, dateTop, dateCol)
            val monthY = dateTop + (kit.lineHeight(weekday) + 2)
            // The month uses the large day's ascent, so month and day share one baseline. The day
            // follows 7pt right of the month.
            val monthBase = monthY - day.fontMetrics.ascent
            canvas.drawText(parts.month.uppercase(locale), inset, monthBase, month)
            canvas.drawText(parts.day, inset + month.measureText(parts.month.uppercase(locale)) + 7, monthBase, day)
            kit.draw(canvas, parts.year, year, inset, monthY + (kit.lineHeight(day) + 2), dateCol)
        } else {
            val dateP = kit.nimbus(13f, true, inkInt)
            // Centres the bare date height, h minus its 3pt padding, within the band.
            kit.draw(canvas, c.date, dateP, inset, bandTop + (bandHeight - h(c.date, dateP, dateCol - 12) + 3) / 2, dateCol - 12)
        }
        canvas.drawRect(inset + dateCol, bandTop + 5, inset + dateCol + 0.5f, bandTop + bandHeight - 5, Paint().apply { color = ink.alpha(0.12) })
        val timeP = kit.nimbus(timeSize, true, inkInt)
        // Mirrors the bandHeight measurement: time, then 6pt and the zone label if present.
        val stackH = h(time, timeP, timeW) - 3 + if (c.timeZoneLabel.isEmpty()) {
            0f
        } else {
            6 + h(c.timeZoneLabel, zonePaint, timeW) - 3
        }
        val timeTop = bandTop + (bandHeight - stackH) / 2
        kit.draw(canvas, time, timeP, inset + dateCol + 12, timeTop, timeW)
        val zoneTop = timeTop + (h(time, timeP, timeW) - 3 + 6)
        if (c.timeZoneLabel.isNotEmpty()) {
            kit.draw(canvas, c.timeZoneLabel, zonePaint, inset + dateCol + 12, zoneTop, timeW)
        }
        // Detail rows.
        var rowTop = bandTop + (bandHeight + 10)
        for ((text, paint) in rows(s)) {
            kit.draw(canvas, text, paint, inset, rowTop, width, extra = paint.textSize * 0.28f)
            rowTop += h(text, paint, width, paint.textSize * 0.28f) + 4
        }
        // Footer: wordmark left, attribution right.
        val footerH = footerHeight(s)
        // The footer is anchored to the bottom, not to the last row. It is separated from the rows
        // only by whatever room remains.
        val footer = bottom - footerH
        // A 72×24 wordmark box, vertically centred in the footer.
        val markRect = RectF(
            inset,
            (footerH - 24) / 2 + footer,
            72 + inset,
            (24 + footerH) / 2 + footer,
        )
        kit.wordmark(canvas, c.spanish, markRect, listOf(ink, ink), true)
        if (c.attribution.isNotEmpty()) {
            val attributionPaint = attributionPaint(s)
            val stops = attributionStops()
            // A horizontal gradient across the attribution column only, from x = inset+84 to
            // inset+width.
            attributionPaint.shader = LinearGradient(
                inset + 84, 0f,
                inset + width, 0f,
                stops[0].argb, stops[1].argb,
                Shader.TileMode.CLAMP,
            )
            // Same leading as footerHeight uses, so the centring matches the measured height.
            val lead = 12f * s * 0.28f
            val textH = h(c.attribution, attributionPaint, width - 84, lead) - 3
            kit.draw(
                canvas, c.attribution, attributionPaint, inset + 84,
                footer + (footerH - textH) / 2, width - 84, extra = lead,
            )
        }
    }
}
