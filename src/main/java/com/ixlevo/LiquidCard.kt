/*
 * Builds a share card in point units: a 310-wide content column with 25-point margins on a
 * 360-wide canvas, drawn through `kit` onto an Android `Canvas`. At construction it derives the
 * palette, then measures the fixed pieces with `kit`: the wash colour and the lowest wash opacity
 * that keeps text readable, the accent, the ticket fills, and the header, ticket and footer
 * heights. `plan()` walks scales and title sizes from largest down and subtracts every measured
 * block from the card height to find the room left for art or for the hero title. `make` captures
 * the chosen values in a `ShareCardPlan` whose closure paints, in order, the backdrop, the wash,
 * the masthead and the meta row. It then paints either the hero block or the title and art,
 * followed by the side column or the stacked ticket, venue, facts, note and footer. Every height
 * used by `plan()` mirrors an offset used while drawing, so a changed gap or padding has to be
 * changed in both places.
 */
package com.ixlevo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.TextPaint
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Lays out and draws the liquid share card: header, title (or hero block), optional flyer art,
 * ticket, venue rows, facts, note and footer.
 */
class LiquidCard(
    val r: ShareCardRequest,
    val kit: Kit,
) {
    // MARK: Metrics

    val c = r.content
    /**
     * Holographic cards use fixed colours in several places below and ignore the light appearance.
     */
    val holo = r.background == ShareCardBackground.HOLOGRAPHIC
    /// Light appearance never applies to holographic cards.
    val light = r.appearance == ShareCardAppearance.LIGHT && !holo
    /**
     * Story cards get larger margins, a taller head row, bigger title rungs and a taller minimum
     * ticket.
     */
    val story = r.format == ShareCardFormat.STORY
    /**
     * With `left` at 25, the 310-point column leaves 25 points on each side of the 360-point
     * canvas that `make` paints.
     */
    val width = 310f
    val left = 25f
    /**
     * `bottom` is an absolute y, so `height` is the card height less both margins: for a non-story
     * card it is heightPt - 48.
     */
    val top = if (story) 48f else 24f
    val bottom = r.format.heightPt - if (story) 54f else 24f
    val headRow = if (story) 31f else 24f
    /**
     * Only picks the casing rules for the `uppercase` calls below; the card's text comes from the
     * content.
     */
    val locale: Locale = if (c.spanish) Locale.forLanguageTag("es") else Locale.US

    /**
     * The unmixed colorway still seeds the wash, fills and accent; only the painted backdrop uses
     * `shown`.
     */
    val colorway = ShareColorway.at(r.colorway)
    /** The palette actually painted: light cards tint every colour toward white. */
    val shown = if (light) colorway.copy(colors = colorway.colors.map { it.mix(ShareRGB.WHITE, 0.55) }) else colorway

    /**
     * Light ink is used only on dark, non-holographic cards; both holographic and light cards get
     * the dark ink.
     */
    val inkIsLight = !holo && !light

    /**
     * The wash is the colour laid over the whole backdrop at `washOpacity` in `make`.
     */
    val wash: ShareRGB = if (holo) {
        ShareRGB(0.97, 0.96, 0.99)
    } else {
        // The first colorway colour is pushed 90% to white on light cards or 82% to black on dark
        // ones.
        colorway.colors[0].let { if (light) it.mix(ShareRGB.WHITE, 0.9) else it.mix(ShareRGB.BLACK, 0.82) }
    }
    /**
     * Picks the light ink when `inkIsLight` and the dark one otherwise.
     */
    val ink = ShareRGB.hex(if (inkIsLight) 0xFCFAF9 else 0x17121F)
    /**
     * Secondary text (address, handle, site, note) sits 12% closer to the wash than the main ink.
     */
    val soft = ink.mix(wash, 0.12)
    /**
     * These are the colours the contrast checks test through the wash; holographic cards are
     * tested against black and white.
     */
    val backdrop: List<ShareRGB> = if (holo) {
        listOf(ShareRGB.BLACK, ShareRGB.WHITE)
    } else {
        shown.colors
    }

    // MARK: Contrast

    /** Every backdrop colour as seen through the wash at opacity [w]. */
    fun composites(w: Double): List<ShareRGB> = backdrop.map { it.mix(wash, w) }

    /// The lowest wash opacity (0.3 to 0.95 in 0.05 steps) at which ink and soft text keep
    /// 4.8:1 contrast on every composite; 0.95 when none does.
    val washOpacity: Double = generateSequence(0.3) { it + 0.05 }
        .takeWhile { it <= 0.951 }
        .firstOrNull { op -> composites(op).all { ink.contrast(it) >= 4.8 && soft.contrast(it) >= 4.8 } }
        ?: 0.95

    /** The first step from the seed colour toward ink that keeps 4.5:1 on every composite. */
    val accent: ShareRGB = (if (holo) {
        // Holographic seeds are fixed per ink; the candidates then step from the seed toward ink
        // in tenths, 11 in all, and fall back to ink itself when none reaches 4.5:1.
        if (inkIsLight) ShareRGB.hex(0xD8B4FE) else ShareRGB.hex(0x6B3FA0)
    } else {
        // Light ink starts from the second colour lifted 30% toward white; dark ink starts from
        // the first colour taken 25% toward black.
        if (inkIsLight) colorway.colors[1].mix(ShareRGB.WHITE, 0.3) else colorway.colors[0].mix(ShareRGB.BLACK, 0.25)
    }).let { seed ->
        val comp = composites(washOpacity)
        (0..10).map { seed.mix(ink, it / 10.0) }
            .firstOrNull { cand -> comp.all { cand.contrast(it) >= 4.5 } } ?: ink
    }

    /** Fills of the ticket's date and time zones. */
    val dateFill: ShareRGB = if (holo) {
        // Ticket zones are tested for readable text colour later through `readableInk`, so their
        // fills are not contrast-checked here.
        ShareRGB.hex(if (inkIsLight) 0x2A2238 else 0xFBF8FF)
    } else {
        // The date zone is the first colour pushed 86% toward white, or 95% on light cards.
        colorway.colors[0].mix(ShareRGB.WHITE, if (light) 0.95 else 0.86)
    }
    val timeFill: ShareRGB = if (holo) {
        ShareRGB.hex(if (inkIsLight) 0x3E2F5C else 0xDCC8FA)
    } else {
        // The time zone is the second colour, lifted 15% toward white, or 30% on light cards.
        colorway.colors[1].mix(ShareRGB.WHITE, if (light) 0.3 else 0.15)
    }

    /**
     * Paints take packed ARGB ints, so the three text colours are converted once here.
     */
    val inkInt = ink.argb
    val softInt = soft.argb
    val accentInt = accent.argb

    /**
     * A supplied flyer is ignored when artwork is disabled; a null here sends `plan()` to the hero
     * layout.
     */
    val flyer: Bitmap? = r.flyer?.takeIf { r.artworkEnabled }

    /**
     * The title is uppercased with the card's locale, so Spanish casing rules apply to Spanish
     * cards.
     */
    val title = c.exportTitle(r.now).uppercase(locale)
    /// Weekday plus city when the date has a weekday, otherwise the location label.
    val dayLine = c.dateParts?.weekday?.takeIf { it.isNotEmpty() }
        ?.let { "$it${if (c.spanish) " en Fresno" else " in Fresno"}" }?.uppercase(locale)
        ?: c.locationLabel.uppercase(locale)
    val category = c.descriptor.uppercase(locale)
    /**
     * One paint serves both meta texts, so they share a size and weight.
     */
    val metaPaint = kit.inter(7.7f, 700, inkInt, 0.07792208f)
    /**
     * Two columns with a 12-point gap: (310 - 12) / 2 = 149 points each.
     */
    val half = (width - 12) / 2f
    /**
     * The meta row is as tall as the taller of the two texts wrapped to 149 points, and at least
     * 10.
     */
    val metaHeight = max(
        10f,
        max(
            kit.measure(dayLine, metaPaint, half),
            kit.measure(category, metaPaint, half),
        ),
    )
    /**
     * Mirrors the drawing: the rule sits at headRow + 8 and the meta text 9 below it, so a
     * non-story card whose meta row is 10 tall has a 24 + 17 + 10 = 51-point header.
     */
    val headHeight = headRow + 17 + metaHeight
    /**
     * The footer text switches with the content language.
     */
    val website = if (c.spanish) "eventos.example" else "events.example"
    val sitePaint = kit.inter(8f, 400, softInt)
    /**
     * `footer` draws the site 19 points below `footerY`, so this height ends exactly at `bottom`.
     */
    val footerHeight = 19 + kit.measure(website, sitePaint, width)

    fun titlePaint(size: Float, kern: Float = -0.01f): TextPaint =
        kit.inter(size, 800, inkInt, kern)

    /** Extra room above the title, proportional to its size. */
    fun accentRoom(size: Float) = ceil(size * 0.12f)
    /**
     * Counts the extra room plus the wrapped title height at the full column width with the
     * default tracking.
     */
    fun titleHeight(size: Float) = accentRoom(size) + kit.measure(title, titlePaint(size), width)

    /** True when every word fits the width and the title takes at most three lines. */
    fun titleReads(size: Float): Boolean {
        // Both checks use the same paint; the `+ 3` is slack on top of three line heights.
        val paint = titlePaint(size)
        return kit.wordsFit(title, paint, width) &&
            kit.measure(title, paint, width) <= kit.lineHeight(paint) * 3 + 3
    }

    // MARK: Ticket

    val dateW = Math.round(width * 0.57f).toFloat()
    /**
     * `dateW` is round(176.7) = 177, leaving 133 for the time zone; both zones lose 28 to 14-point
     * side padding.
     */
    val timeW = width - dateW
    /**
     * The AM/PM split is tried on the raw time, falling back to the shown time when the raw one is
     * empty.
     */
    val rawTime = c.time.ifEmpty { c.shownTime }
    /// Splits a clock time into its number (group 1) and AM/PM marker (group 2).
    val timeParts: MatchResult? = Regex(
        """^[\s\u00A0]*(\d{1,2}(?::\d{2})?)[\s\u00A0]*(AM|PM|a\.[ \u00A0]?m\.|p\.[ \u00A0]?m\.)[\s\u00A0]*$""",
        RegexOption.IGNORE_CASE,
    ).find(rawTime)
    /**
     * When the split fails, this shown time is drawn as free text; when it succeeds, the regex
     * groups are drawn instead.
     */
    val time = c.shownTime

    /** Largest time size whose text fits width [w] in about two lines. */
    fun timeSize(w: Float): Float = listOf(17f, 15f, 13f, 11f).firstOrNull {
        // Colour 0 is fine because this paint only measures; drawing builds a new paint with the
        // zone's ink.
        val paint = kit.inter(it, 800, 0)
        kit.measure(time, paint, w) <= kit.lineHeight(paint) * 2 + 3
    } ?: 11f

    /**
     * Measuring-only paint for the time zone label; the drawn label uses a 7-point paint in the
     * time ink.
     */
    val zonePaint = kit.inter(7f, 400, 0)

    /// Tall enough for the date and for the time plus its zone label, never below the minimum.
    val ticketHeight = max(
        if (story) 60f else 55f,
        max(
            if (c.dateParts == null) {
                // A free-text date is wrapped at 13 points in the padded date width, with 18
                // points of padding added.
                kit.measure(c.date, kit.inter(13f, 700, 0), dateW - 28) + 18
            } else {
                // Structured dates use the fixed ticket minimum, since weekday, month and day are
                // laid out on known lines.
                if (story) 60f else 55f
            },
            kit.measure(c.timeZoneLabel, zonePaint, timeW - 28).let { zone ->
                if (timeParts == null) {
                    // A free-text time wraps at the largest size that fits, and the zone label
                    // height and 18 points are added.
                    kit.measure(time, kit.inter(timeSize(timeW - 28), 800, 0), timeW - 28) + zone + 18
                } else {
                    (if (story) 60f else 55f) + zone
                }
            },
        ),
    )

    /**
     * Holds at most two facts, recurrence then admission; empty values are left out.
     */
    val facts: List<Pair<String, String>> = listOfNotNull(
        c.recurrence.takeIf { it.isNotEmpty() }?.let { (if (c.spanish) "CUÁNDO" else "WHEN") to it },
        c.admission.takeIf { it.isNotEmpty() }?.let { (if (c.spanish) "ENTRADA" else "ENTRY") to it },
    )

    /// Two or more facts get their own grid instead of riding with the venue rows.
    val detailed = facts.size >= 2

    /**
     * Text and paint for each venue line, in order; rows with empty text are dropped, so they
     * neither draw nor count toward height.
     */
    fun venueRows(s: Float, withFacts: Boolean, column: Boolean = false): List<Pair<String, TextPaint>> {
        // Row sizes scale with `s`, and the narrow side column uses smaller base sizes.
        val body = (if (column) 8.5f else 9.5f) * s
        return buildList {
            add(c.shownVenue to kit.inter((if (column) 11f else 13.3f) * s, 700, inkInt))
            add(c.address to kit.inter(body, 400, softInt))
            // Facts join the venue rows only when they are not drawn separately.
            if (withFacts) facts.forEach { add(it.second to kit.inter(body, 400, softInt)) }
            add(c.attribution to kit.inter(body, 600, accentInt))
        }.filter { it.first.isNotEmpty() }
    }

    /**
     * Sums the wrapped rows plus 2 points between rows, matching the 2-point steps in the drawing
     * loops.
     */
    fun venueHeight(s: Float, w: Float = width, column: Boolean = false): Float {
        // The side column never carries facts; they are drawn below the art there.
        val rows = venueRows(s, withFacts = !detailed && !column, column = column)
        return rows.sumOf { kit.measure(it.first, it.second, w).toDouble() }.toFloat() +
            max(0, rows.size - 1) * 2f
    }

    // MARK: Side column

    val columnWidth = 104f
    /**
     * 12 points of padding on each side of the 104-point column leave 80 points for text.
     */
    val colInner = columnWidth - 24
    /**
     * Free-text dates wrap at 12 points plus 16 of padding; structured dates take a fixed 58.
     */
    val colDateHeight = if (c.dateParts == null) {
        kit.measure(c.date, kit.inter(12f, 700, 0), colInner) + 16
    } else {
        58f
    }

    /**
     * Same fitting rule as `timeSize`, but starting at 15 points and always measured at the
     * 80-point inner width.
     */
    fun colTimeSize(): Float = listOf(15f, 13f, 11f).firstOrNull {
        val paint = kit.inter(it, 800, 0)
        kit.measure(time, paint, colInner) <= kit.lineHeight(paint) * 2 + 3
    } ?: 11f

    /**
     * A split time gets a fixed 42-point band for hour and marker, plus the zone label height.
     */
    val colTimeHeight = if (timeParts == null) {
        kit.measure(time, kit.inter(colTimeSize(), 800, 0), colInner) +
            kit.measure(c.timeZoneLabel, zonePaint, colInner) + 16
    } else {
        42f + kit.measure(c.timeZoneLabel, zonePaint, colInner)
    }

    /**
     * Matches `make`, which starts the venue rows at y0 + date + time + 10.
     */
    fun columnHeight(s: Float): Float {
        val venue = venueHeight(s, columnWidth, column = true)
        return colDateHeight + colTimeHeight + 10 + venue
    }

    /**
     * Facts below the side column are measured at the full width at 9.5·s, as they are drawn.
     */
    fun simpleFactsHeight(s: Float): Float =
        facts.sumOf { kit.measure(it.second, kit.inter(s * 9.5f, 400, 0), width).toDouble() }.toFloat() +
            max(0, facts.size - 1) * 2f

    /**
     * The 12-point gap before the facts is added only when there are facts.
     */
    fun sideTail(s: Float): Float =
        (if (facts.isEmpty()) 0f else 12 + if (detailed) gridHeight(s) else simpleFactsHeight(s)) +
            noteHeight(s) + footerHeight

    // MARK: Facts

    val factColumn = (width - 16) / 2f
    /**
     * One paint for every fact label, in the accent colour.
     */
    val labelPaint = kit.inter(7f, 700, accentInt, 0.1f)
    fun factPaint(s: Float) = kit.inter(9.5f * s, 400, inkInt)
    /**
     * A label, a 2-point gap, then the value, both wrapped to width `w`.
     */
    fun factHeight(f: Pair<String, String>, s: Float, w: Float): Float =
        kit.measure(f.first, labelPaint, w) + 2 + kit.measure(f.second, factPaint(s), w)

    /// Facts in rows of two: label + value per cell, 10pt between rows, 11pt above the first.
    fun gridHeight(s: Float): Float {
        // Paired facts share a row as tall as the taller cell, each 147 points wide ((310 - 16) /
        // 2); a lone fact spans the full width.
        val rows = facts.chunked(2).map { row ->
            if (row.size == 2) max(factHeight(row[0], s, factColumn), factHeight(row[1], s, factColumn))
            else factHeight(row[0], s, width)
        }
        // Two facts make one row, so the height is 11 plus that row's height.
        return 11 + rows.sum() + max(0, rows.size - 1) * 10f
    }

    /**
     * A getter, so the qualifiers are rebuilt from `r.now` on each read.
     */
    val note: String get() = c.exportQualifiers(r.now)
    /**
     * The note never drops below 8 points: at scale 0.84, 8.5 · 0.84 = 7.14 is raised to 8.
     */
    fun notePaint(s: Float) = kit.inter(max(8f, s * 8.5f), 400, softInt)
    /**
     * The 10-point gap is added only when there is a note, matching the `y + 10` used when drawing
     * it.
     */
    fun noteHeight(s: Float): Float =
        if (note.isEmpty()) 0f else 10 + kit.measure(note, notePaint(s), width)

    /// Everything below the art in the stacked layout: ticket, venue, facts grid, note, footer.
    fun stackedTail(s: Float): Float =
        ticketHeight + 12 + 12 + venueHeight(s) + (if (detailed) 12 + gridHeight(s) else 0f) +
            noteHeight(s) + footerHeight

    // MARK: Layout

    val height: Float get() = bottom - top

    /**
     * When this is null, the hero block has no relative line and its gap.
     */
    val relative = c.relative(r.now)?.uppercase(locale)
    val street = c.locationLabel.uppercase(locale)
    val relPaint = kit.inter(9.5f, 700, accentInt, 0.15789473f)
    val streetPaint = kit.inter(9.5f, 600, softInt, 0.08421053f)

    /**
     * The hero title uses tighter tracking (-0.02) than the title over art.
     */
    fun heroTitleHeight(size: Float) = accentRoom(size) + kit.measure(title, titlePaint(size, -0.02f), width)

    /**
     * Stacks the relative line plus 10, the title, then 10 plus the street, in the order the hero
     * branch of `make` draws them.
     */
    fun heroContentHeight(size: Float): Float {
        var h = 0f
        relative?.let { h += kit.measure(it, relPaint, width) + 10 }
        h += heroTitleHeight(size)
        if (street.isNotEmpty()) h += 10 + kit.measure(street, streetPaint, width)
        return h
    }

    /**
     * Tries scales and title sizes from largest down and returns the first layout that fits.
     * With a flyer, non-story cards try the side column before stacking; without one, the
     * title is set as a centred hero block.
     */
    fun plan(): ShareCardPlan {
        // Three scales shrink the tail text; the title rungs are tried under each scale before the
        // next one.
        val scales = listOf(1f, 0.92f, 0.84f)
        // Flyer layouts give the art whatever room the title and tail leave.
        if (flyer != null) {
            // Only rungs that pass `titleReads` are tried; when none pass, the smallest rung is
            // used alone.
            val titleRungs = if (story) {
                listOf(30f, 27f, 24f, 21f, 18f)
            } else {
                listOf(26f, 23f, 20f, 18f, 16f)
            }.let { rungs -> rungs.filter { titleReads(it) }.ifEmpty { listOf(rungs.last()) } }
            // The art must keep at least this height: 110 points on story cards, 80 otherwise.
            val floor = if (story) 110f else 80f
            for (scale in scales) {
                // Non-story cards try the side column first at each scale; story cards only stack.
                for (split in if (story) listOf(false) else listOf(true, false)) {
                    for (size in titleRungs) {
                        // Example: height 400, header 51, title 60 and tail 200 leave 400 - 51 -
                        // 12 - 60 - 12 - 200 = 65, below the 80 floor, so the next rung is tried.
                        val room = height - headHeight - 12 - titleHeight(size) - 12 -
                            if (split) sideTail(scale) else stackedTail(scale)
                        // The side layout also needs the art to be as tall as the ticket-and-venue
                        // column beside it.
                        if (room >= if (split) max(floor, columnHeight(scale)) else floor) {
                            return make(true, scale, size, room, false, split)
                        }
                    }
                }
            }
            // When nothing fits, the plan is marked as not fitting and stacks at the smallest size
            // and scale; room may be negative here.
            val size = titleRungs.last()
            val room = height - headHeight - 12 - titleHeight(size) - 12 - stackedTail(0.84f)
            return make(false, 0.84f, size, room, false, false)
        } else {
            // The hero rungs are larger because the title fills the space the art would take.
            val titleRungs = if (story) {
                listOf(64f, 56f, 48f, 42f, 36f, 30f, 26f)
            } else {
                listOf(54f, 48f, 42f, 36f, 30f, 26f, 22f)
            }
            for (scale in scales) {
                // Room here depends only on the scale, so it is computed once per scale.
                val room = height - headHeight - 12 - stackedTail(scale)
                for (size in titleRungs) {
                    // Hero titles only need every word to fit the width; any line count is
                    // accepted as long as the whole block fits the room.
                    if (kit.wordsFit(title, titlePaint(size, -0.02f), width) &&
                        heroContentHeight(size) <= room
                    ) {
                        return make(true, scale, size, room, true)
                    }
                }
            }
            val size = titleRungs.last()
            // The hero fallback clamps room at zero, so the ticket starts right after the body
            // gap.
            val room = max(0f, height - headHeight - 12 - stackedTail(0.84f))
            return make(false, 0.84f, size, room, true)
        }
    }

    /**
     * Builds the plan around a drawing closure; nothing is painted until the plan runs it, and it
     * reads `size`, `s`, `room`, `hero` and `side` as chosen by `plan()`.
     */
    fun make(fits: Boolean, s: Float, size: Float, room: Float, hero: Boolean, side: Boolean = false): ShareCardPlan =
        ShareCardPlan(fits, size, s) { canvas ->
            val h = r.format.heightPt.toFloat()

            // Backdrop, then the wash over the whole canvas.
            if (holo) {
                // Both backdrops span the full 360-point width, not just the content column.
                ShareCardBackdrop.holographic(canvas, false, 360f, h)
            } else {
                ShareCardBackdrop.slosh(canvas, shown, false, 360f, h, kit.pxPerPt)
            }
            // The wash covers the whole canvas at the opacity that passed the contrast search, so
            // that check holds wherever text lands.
            val paper = Paint().apply { color = wash.alpha(washOpacity) }
            canvas.drawRect(0f, 0f, 360f, h, paper)

            // Masthead: wordmark vertically centred on the head row.
            val markWidth = if (story) 84f else 64f
            // The wordmark height is a fixed fraction of its width; the rect centres it vertically
            // on the head row.
            val markHeight = 0.36446872f * markWidth
            kit.wordmark(
                canvas, c.spanish,
                RectF(left, (headRow - markHeight) / 2 + top, markWidth + left, (headRow + markHeight) / 2 + top),
                listOf(ink, ink), true,
            )
            // Handle right-aligned on the head row.
            val handle = "@citycalendar"
            // Medium weight, in the soft text colour.
            val handlePaint = kit.inter(if (story) 9.5f else 9f, 500, softInt)
            // Right-aligned by measuring the text, and centred on the head row, since ascent is
            // negative and ascent + descent gives the glyph offset.
            canvas.drawText(
                handle, left + width - handlePaint.measureText(handle),
                headRow / 2 + top - (handlePaint.fontMetrics.ascent + handlePaint.fontMetrics.descent) / 2,
                handlePaint,
            )

            // Meta row.
            val rule = top + (headRow + 8)
            // The hairline is ink at 24% alpha, the same style as the footer and facts rules.
            val rulePaint = Paint().apply { color = ink.alpha(0.24) }
            canvas.drawRect(left, rule, left + width, rule + 0.5f, rulePaint)
            // The meta text starts 9 below the rule, the offset `headHeight` counts.
            kit.draw(canvas, dayLine, metaPaint, left, rule + 9, half)
            // The category is laid out in the right half and aligned to its far edge.
            kit.draw(canvas, category, metaPaint, left + half + 12, rule + 9, half, Layout.Alignment.ALIGN_OPPOSITE)

            // Content below the header starts after a 12-point gap, the same gap `plan()`
            // subtracts.
            val body = top + headHeight + 12
            var ticketTop: Float
            if (hero) {
                val heroHeight = heroContentHeight(size)
                // Centres the hero block vertically in `room`.
                var y = body + (room - heroHeight) / 2
                relative?.let {
                    kit.draw(canvas, it, relPaint, left, y, width, Layout.Alignment.ALIGN_CENTER)
                    y += kit.measure(it, relPaint, width) + 10
                }
                // The title is pushed down by `accentRoom`, which `heroTitleHeight` already
                // includes.
                kit.draw(
                    canvas, title, titlePaint(size, -0.02f), left, accentRoom(size) + y, width,
                    Layout.Alignment.ALIGN_CENTER,
                )
                y += heroTitleHeight(size) + 10
                if (street.isNotEmpty()) {
                    kit.draw(canvas, street, streetPaint, left, y, width, Layout.Alignment.ALIGN_CENTER)
                }
                // The ticket follows the whole room, whatever height the hero block used.
                ticketTop = body + room + 12
            } else {
                // The title sits at the top of the body, with its accent room above it.
                kit.draw(canvas, title, titlePaint(size), left, body + accentRoom(size), width, Layout.Alignment.ALIGN_CENTER)
                // The art begins 12 points under the title, matching `plan()`'s subtraction.
                val art = body + (titleHeight(size) + 12)
                // The fallback plan can pass negative room, which becomes a zero-height art area
                // here.
                val artHeight = max(0f, room)
                if (side) {
                    // Art on the left, ticket and venue in a column on the right.
                    flyer?.let { kit.posterArt(canvas, it, RectF(left, art, left + width - columnWidth - 12, art + artHeight), if (inkIsLight) 0.45 else 0.22) }
                    // The art rectangle ends 12 points before the column, leaving 310 - 104 - 12 =
                    // 194 points of art width.
                    val columnLeft = left + width - columnWidth
                    // The column is centred on the art; if it is taller, it starts at the art's
                    // top instead.
                    val y0 = max(0f, (artHeight - columnHeight(s)) / 2) + art
                    columnTicket(canvas, columnLeft, y0)
                    // Venue rows start 10 points under the ticket, as `columnHeight` counts.
                    var y = y0 + (colDateHeight + colTimeHeight + 10)
                    for ((text, paint) in venueRows(s, withFacts = false, column = true)) {
                        kit.draw(canvas, text, paint, columnLeft, y, columnWidth)
                        y += kit.measure(text, paint, columnWidth) + 2
                    }
                    // The tail resumes below the art, since `plan()` only picks this layout when
                    // the art is at least as tall as the column.
                    y = art + artHeight
                    if (facts.isNotEmpty()) {
                        y += 12
                        if (detailed) {
                            y = factsGrid(canvas, y, s)
                        } else {
                            facts.forEach { fact ->
                                val paint = kit.inter(s * 9.5f, 400, softInt)
                                kit.draw(canvas, fact.second, paint, left, y, width)
                                y += kit.measure(fact.second, paint, width) + 2
                            }
                        }
                    }
                    // The note sits 10 below the last fact, or 10 below the art plus gap when
                    // there are no facts.
                    if (note.isNotEmpty()) kit.draw(canvas, note, notePaint(s), left, y + 10, width)
                    footer(canvas)
                    // Returns early so the stacked ticket and venue rows are not drawn a second
                    // time.
                    return@ShareCardPlan
                } else {
                    // Stacked art spans the full content width.
                    flyer?.let { kit.posterArt(canvas, it, RectF(left, art, left + width, art + artHeight), if (inkIsLight) 0.45 else 0.22) }
                }
                // The ticket starts 12 under the art.
                ticketTop = art + artHeight + 12
            }

            // Stacked tail: ticket, venue rows, facts grid, note, footer.
            ticket(canvas, ticketTop)
            // The venue rows start 12 below the ticket.
            var y = ticketTop + (ticketHeight + 12)
            // Tracks the bottom of the last venue row; with no rows it stays at the row start.
            var venueEnd = y
            for ((text, paint) in venueRows(s, withFacts = !detailed)) {
                kit.draw(canvas, text, paint, left, y, width)
                y += kit.measure(text, paint, width) + 2
                venueEnd = y
            }
            // Drops the trailing 2-point gap, matching `venueHeight`, which counts gaps only
            // between rows.
            y = venueEnd - 2
            // The grid starts 12 below the venue rows, and `y` becomes its bottom for the note.
            if (detailed) y = factsGrid(canvas, y + 12, s)
            if (note.isNotEmpty()) kit.draw(canvas, note, notePaint(s), left, y + 10, width)
            footer(canvas)
        }

    fun footer(canvas: Canvas) {
        // The footer is anchored to `bottom`, not placed after the content, so it stays fixed in
        // every layout.
        val footerY = bottom - footerHeight
        val rule = Paint().apply { color = ink.alpha(0.24) }
        // A half-point rule 12 points into the footer, 7 points above the site text.
        canvas.drawRect(left, 12 + footerY, left + width, 12.5f + footerY, rule)
        kit.draw(canvas, website, sitePaint, left, footerY + 19, width)
    }

    // MARK: Pieces

    /** Draws the facts in rows of two under a hairline; returns the bottom of the last row. */
    fun factsGrid(canvas: Canvas, top: Float, s: Float): Float {
        // The grid starts with a half-point hairline at `top`.
        canvas.drawRect(left, top, left + width, top + 0.5f, Paint().apply { color = ink.alpha(0.24) })
        // Rows start 11 below the hairline, the 11 counted in `gridHeight`.
        var y = top + 11
        facts.chunked(2).forEach { row ->
            val rowHeight = if (row.size == 2) {
                max(factHeight(row[0], s, factColumn), factHeight(row[1], s, factColumn))
            } else {
                factHeight(row[0], s, width)
            }
            row.forEachIndexed { index, fact ->
                val x = left + index * (factColumn + 16)
                val w = if (row.size == 2) factColumn else width
                kit.draw(canvas, fact.first, labelPaint, x, y, w)
                kit.draw(canvas, fact.second, factPaint(s), x, y + kit.measure(fact.first, labelPaint, w) + 2, w)
            }
            // Each row advances by its height plus 10; the final extra 10 is taken back on return.
            y += rowHeight + 10
        }
        return y - 10
    }

    /** The side-column ticket: date zone on top, time zone below, notched where they meet. */
    fun columnTicket(canvas: Canvas, x: Float, y: Float) {
        // The ticket rectangle is exactly the column width and the two zone heights, with no gap
        // between them.
        val rect = RectF(x, y, x + columnWidth, y + colDateHeight + colTimeHeight)
        // With even-odd fill, the inner halves of the two circles overlap the rounded rect and
        // drop out of the clip as semicircular notches at the date–time seam.
        val body = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRoundRect(rect, 4f, 4f, Path.Direction.CW)
            addCircle(rect.left, y + colDateHeight, 5f, Path.Direction.CW)
            addCircle(rect.right, y + colDateHeight, 5f, Path.Direction.CW)
        }
        // This outer save pairs with the restore at the end, so the clip covers every fill and
        // text in the ticket.
        canvas.save()
        canvas.clipPath(body)
        // The clip limits each zone fill to the ticket shape, including the notches.
        canvas.drawRect(rect.left, rect.top, rect.right, y + colDateHeight, Paint().apply { color = dateFill.argb })
        canvas.drawRect(rect.left, y + colDateHeight, rect.right, rect.bottom, Paint().apply { color = timeFill.argb })
        // Grain is drawn in the ticket's own coordinates with a fixed seed 7, and the translation
        // is undone right after.
        canvas.save()
        canvas.translate(rect.left, rect.top)
        ShareCardBackdrop.grain(canvas, 7L, columnWidth, rect.height(), ShareBlend.MULTIPLY, 0.18f)
        canvas.restore()
        // Text colour is taken from the date fill rather than from the card ink.
        val dateInk = dateFill.readableInk
        c.dateParts?.let { parts ->
            val weekdayPaint = kit.inter(7f, 700, dateInk.argb, 0.1f)
            val monthPaint = kit.inter(16f, 800, dateInk.argb)
            val dayPaint = kit.inter(30f, 800, dateInk.argb, -1f / 30f)
            var dateY = y + 8
            // Weekday first, then month and day share one baseline placed below the weekday line.
            kit.draw(canvas, parts.weekday.uppercase(locale), weekdayPaint, x + 12, dateY, colInner)
            dateY += kit.lineHeight(weekdayPaint) + 1
            // The baseline comes from the larger day paint's ascent, so the 30-point day fits
            // under the weekday line.
            val baseline = dateY - dayPaint.fontMetrics.ascent
            canvas.drawText(parts.month.uppercase(locale), x + 12, baseline, monthPaint)
            canvas.drawText(
                parts.day,
                x + 12 + monthPaint.measureText(parts.month.uppercase(locale)) + 4,
                baseline,
                dayPaint,
            )
        } ?: run {
            // Free-text dates wrap at 12 points in the 80-point inner width, 8 below the zone top.
            kit.draw(canvas, c.date, kit.inter(12f, 700, dateInk.argb), x + 12, y + 8, colInner)
        }
        // The time zone gets its own readable ink from its fill.
        val timeInk = timeFill.readableInk
        var timeY = y + colDateHeight
        timeParts?.let { parts ->
            val hourPaint = kit.inter(22f, 800, timeInk.argb)
            val periodPaint = kit.inter(10f, 800, timeInk.argb)
            // Centres the hour line in the fixed 42-point band that `colTimeHeight` counts.
            val baseline = timeY + (42 - kit.lineHeight(hourPaint)) / 2 - hourPaint.fontMetrics.ascent
            canvas.drawText(parts.groupValues[1], x + 12, baseline, hourPaint)
            canvas.drawText(
                parts.groupValues[2].uppercase(locale),
                x + 12 + hourPaint.measureText(parts.groupValues[1]) + 5,
                baseline,
                periodPaint,
            )
            // The zone label sits 34 into the band, under the hour.
            if (c.timeZoneLabel.isNotEmpty()) {
                kit.draw(canvas, c.timeZoneLabel, kit.inter(7f, 400, timeInk.argb), x + 12, timeY + 34, colInner)
            }
        } ?: run {
            // Free-text time is drawn 8 below the zone top, and the label follows its wrapped
            // height.
            val timePaint = kit.inter(colTimeSize(), 800, timeInk.argb)
            kit.draw(canvas, time, timePaint, x + 12, timeY + 8, colInner)
            timeY += 8 + kit.measure(time, timePaint, colInner)
            if (c.timeZoneLabel.isNotEmpty()) {
                kit.draw(canvas, c.timeZoneLabel, kit.inter(7f, 400, timeInk.argb), x + 12, timeY, colInner)
            }
        }
        canvas.restore()
    }

    /** The full-width ticket: date zone on the left, time zone on the right, notched on both sides. */
    fun ticket(canvas: Canvas, y: Float) {
        // Unlike the column ticket, the notches sit at the vertical centre on both sides.
        val rect = RectF(left, y, left + width, y + ticketHeight)
        val body = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRoundRect(rect, 4f, 4f, Path.Direction.CW)
            addCircle(rect.left, rect.centerY(), 5f, Path.Direction.CW)
            addCircle(rect.right, rect.centerY(), 5f, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(body)
        // The date zone takes the left 177 points and the time zone the rest.
        canvas.drawRect(rect.left, rect.top, rect.left + dateW, rect.bottom, Paint().apply { color = dateFill.argb })
        canvas.drawRect(rect.left + dateW, rect.top, rect.right, rect.bottom, Paint().apply { color = timeFill.argb })
        canvas.save()
        canvas.translate(rect.left, rect.top)
        // Same grain seed and settings as the column ticket, over the whole ticket.
        ShareCardBackdrop.grain(canvas, 7L, width, ticketHeight, ShareBlend.MULTIPLY, 0.18f)
        canvas.restore()

        val dateInk = dateFill.readableInk
        c.dateParts?.let { parts ->
            val weekdayPaint = kit.inter(7.3f, 700, dateInk.argb, 0.09589041f)
            val monthPaint = kit.inter(if (story) 21.5f else 17f, 800, dateInk.argb)
            // Tracking of -1/size tightens the day numerals by a fixed amount whichever size is
            // used.
            val dayPaint = kit.inter(if (story) 36f else 30f, 800, dateInk.argb, -1f / (if (story) 36f else 30f))
            kit.draw(canvas, parts.weekday.uppercase(locale), weekdayPaint, rect.left + 14, rect.top + 9, dateW - 28)
            // Month and day share a baseline one point under the weekday line, sized from the
            // day's ascent.
            val baseline = rect.top + 9 + kit.lineHeight(weekdayPaint) + 1 - dayPaint.fontMetrics.ascent
            canvas.drawText(parts.month.uppercase(locale), rect.left + 14, baseline, monthPaint)
            canvas.drawText(
                parts.day,
                rect.left + 14 + monthPaint.measureText(parts.month.uppercase(locale)) + 6,
                baseline,
                dayPaint,
            )
        } ?: run {
            // Free-text dates are centred vertically in the ticket using their wrapped height.
            val datePaint = kit.inter(13f, 700, dateInk.argb)
            kit.draw(
                canvas, c.date, datePaint, rect.left + 14,
                (ticketHeight - kit.measure(c.date, datePaint, dateW - 28) + 2) / 2 + rect.top,
                dateW - 28,
            )
        }

        val timeInk = timeFill.readableInk
        // Time text starts 14 points into the time zone.
        val timeX = rect.left + dateW + 14
        // The label height plus a 2-point gap, or zero when there is no label, so centring ignores
        // a missing label.
        val zoneGap = if (c.timeZoneLabel.isEmpty()) 0f else 2 + kit.measure(c.timeZoneLabel, zonePaint, timeW - 28)
        timeParts?.let { parts ->
            val hourPaint = kit.inter(if (story) 26f else 22f, 800, timeInk.argb)
            val periodPaint = kit.inter(if (story) 11.3f else 10f, 800, timeInk.argb)
            // The hour line and the zone label are centred as one stack.
            val stack = kit.lineHeight(hourPaint) + zoneGap
            val baseline = rect.top + (ticketHeight - stack) / 2 - hourPaint.fontMetrics.ascent
            canvas.drawText(parts.groupValues[1], timeX, baseline, hourPaint)
            canvas.drawText(
                parts.groupValues[2].uppercase(locale),
                timeX + hourPaint.measureText(parts.groupValues[1]) + 5,
                baseline, periodPaint,
            )
            if (zoneGap > 0f) {
                // The label sits 2 points under the hour line, where `zoneGap` reserved room for
                // it.
                kit.draw(canvas, c.timeZoneLabel, kit.inter(7f, 400, timeInk.argb),
                    timeX, rect.top + (ticketHeight - stack) / 2 + kit.lineHeight(hourPaint) + 2, timeW - 28)
            }
        } ?: run {
            val timePaint = kit.inter(timeSize(timeW - 28), 800, timeInk.argb)
            // Subtracts 2 from the measured text height before centring it.
            val inkHeight = kit.measure(time, timePaint, timeW - 28) - 2
            // Centres the time text and label together in the ticket.
            val timeY = rect.top + (ticketHeight - inkHeight - zoneGap) / 2
            kit.draw(canvas, time, timePaint, timeX, timeY, timeW - 28)
            if (zoneGap > 0f) kit.draw(canvas, c.timeZoneLabel, kit.inter(7f, 400, timeInk.argb),
                timeX, timeY + inkHeight + 2, timeW - 28)
        }
        // Restores the canvas saved before the clip, ending the ticket's clipped drawing.
        canvas.restore()
    }

}
