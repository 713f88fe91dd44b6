/*
 * Measures a bar's title and option text with a TextMeasurer but does not draw them. idealHeight
 * takes a width in dp and wraps the title to estimate the bar's height in dp. layout works in
 * pixels. It measures the title twice: wrapped normally, and inline after a leading placeholder
 * box. It picks an option line, hands these sizes to arrangeBarText, then measures the title again
 * with the line count that arrangement allows. The results, paddings and derived sizes come back
 * together in a Laid.
 */
package com.ixlevo

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The bar's words, measured but not drawn.
 */
private class BarWords(
    val measurer: TextMeasurer,
    val density: Density,
    val title: String,
    val titleStyle: TextStyle,
    val leadWidth: TextUnit,
    val detailStyle: TextStyle,
    val options: List<String>,
    val keepsTime: Boolean,
    val badge: Dp,
    val scale: Float,
) {
    /**
     * The first character is the one the placeholder range 0 to 1 replaces, so the inline title
     * starts after a box leadWidth wide and then a space.
     */
    private val inlineText = AnnotatedString("\uFFFC $title")
    /**
     * The placeholder is half the title's font size tall and sits above the baseline.
     */
    private val inlinePlaceholders = listOf(
        AnnotatedString.Range(
            Placeholder(leadWidth, (titleStyle.fontSize.value * 0.5f).sp, PlaceholderVerticalAlign.AboveBaseline),
            0, 1
        )
    )
    private fun inline(maxLines: Int, width: Int) = measurer.measure(
        inlineText,
        titleStyle,
        TextOverflow.Ellipsis,
        maxLines = maxLines,
        placeholders = inlinePlaceholders,
        constraints = Constraints(maxWidth = width),
    )

    /**
     * This is the height of the first line, used as the height of every title line. It is 0 when
     * the text has no lines.
     */
    private fun lineOf(result: androidx.compose.ui.text.TextLayoutResult) =
        if (result.lineCount == 0) 0f else result.getLineBottom(0) - result.getLineTop(0)

    fun idealHeight(width: Float): Float {
        // The width is taken as dp and 15 dp is removed before converting, with at least 1 px so
        // the constraint is never zero. For example, width 100 at density 2 gives 85 dp, which is
        // 170 px.
        val measured = with(density) { (width - 15f).dp.toPx().roundToInt().coerceAtLeast(1) }
        val text = measurer.measure(title, titleStyle, constraints = Constraints(maxWidth = measured))
        val h = barIdealHeight(with(density) { (badge + 2.dp).toPx() }, lineOf(text), text.lineCount)
        // The 8 dp margin is added in pixels, then the sum is divided by density so the result
        // comes back in dp.
        return (h + with(density) { 8.dp.toPx() }) / density.density
    }

    class Laid(
        val arrangement: BarTextArrangement,
        val text: androidx.compose.ui.text.TextLayoutResult,
        val details: androidx.compose.ui.text.TextLayoutResult?,
        val padStart: Float,
        val padTop: Float,
        val symbol: Float,
        val badgePx: Float,
        val glyphBox: Float,
        val markGap: Float,
    )

    fun layout(widthPx: Float, heightPx: Float): Laid {
        val padStart = with(density) { 9.dp.toPx() }
        val padEnd = with(density) { 6.dp.toPx() }
        val padTop = with(density) { 4.dp.toPx() }
        /**
         * The text width is what remains after both side paddings. For example, 200 px at density
         * 2 minus 18 and 12 px leaves 170 px.
         */
        val measured = (widthPx - padStart - padEnd).roundToInt().coerceAtLeast(1)

        val ideal = measurer.measure(title, titleStyle, constraints = Constraints(maxWidth = measured))
        /**
         * No line limit is set here, so this count is the full number of lines the inline form
         * needs.
         */
        val inlineLines = inline(Int.MAX_VALUE, measured).lineCount
        val optionText = if (options.isEmpty()) null else
            // The first option that fits on a single line.
            options.firstNotNullOfOrNull { keep ->
                measurer.measure(
                    keep,
                    detailStyle,
                    softWrap = false,
                    maxLines = 1,
                ).takeIf { it.size.width <= measured }
            }
                // Nothing fits whole: let the last option take two lines, breakable after its dashes.
                ?: measurer.measure(
                    TimeText.keptWhole(options.last()).replace("\u2013", "\u2013\u200B"),
                    detailStyle, TextOverflow.Ellipsis, maxLines = 2,
                    constraints = Constraints(maxWidth = measured)
                )
        val badgePx = with(density) { badge.toPx() }
        val gap = with(density) { 2.dp.toPx() }
        val arrangement = arrangeBarText(
            box = heightPx - padTop * 2,
            symbolRow = badgePx + with(density) { 2.dp.toPx() },
            line = lineOf(ideal),
            titleLines = ideal.lineCount,
            inlineLines = inlineLines,
            inlineExtra = with(density) { 1.8.dp.toPx() } * scale,
            detailsHeight = optionText?.size?.height?.toFloat(),
            keepsTime = keepsTime,
            spacing = gap,
        )
        /**
         * The title is measured again with the arrangement's line count, raised to at least 1 so
         * measure always gets a positive maxLines.
         */
        val words = if (arrangement.inline) inline(maxOf(arrangement.lines, 1), measured)
        else measurer.measure(title, titleStyle, TextOverflow.Ellipsis, maxLines = maxOf(arrangement.lines, 1), constraints = Constraints(maxWidth = measured))
        // The option is only kept when the arrangement places it.
        val details = optionText.takeIf { arrangement.detailsTop != null }
        /**
         * The symbol is 80 percent of the badge, and the glyph box grows with scale like the
         * inline extra.
         */
        return Laid(
            arrangement,
            words,
            details,
            padStart,
            padTop,
            symbol = badgePx * 0.8f,
            badgePx = badgePx,
            glyphBox = with(density) { 13.dp.toPx() } * scale,
            markGap = with(density) { 3.dp.toPx() },
        )
    }
}
