package com.ixlevo

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The app's named type roles. Every role is set in Nimbus Sans through [fgType] and carries the
 * text-style rung it is relative to.
 */
object FgType {
    /** Detail-sheet headline — 34 pt bold */
    val detailTitle = fgType(34f, bold = true, relativeTo = FgTextStyle.LargeTitle)

    /** Sheet title — 28 pt bold */
    val sheetTitle = fgType(28f, bold = true, relativeTo = FgTextStyle.Title)

    /** Day-geometry date header — 24 pt bold */
    val dayTitle = fgType(24f, bold = true, relativeTo = FgTextStyle.Title2)

    /** Week-geometry date number — 24 pt bold */
    val dateNumber = fgType(24f, bold = true, relativeTo = FgTextStyle.Title2)

    /** Detail date-time — 20 pt bold */
    val detailDate = fgType(20f, bold = true, relativeTo = FgTextStyle.Title3)

    /** Venue / time headline — 18 pt bold */
    val detailVenue = fgType(18f, bold = true, relativeTo = FgTextStyle.Headline)

    /** Link emphasis — 17 pt bold */
    val creditLink = fgType(17f, bold = true, relativeTo = FgTextStyle.Headline)

    /** Reader body — 17 pt regular */
    val body17 = fgType(17f)

    /** Detail-sheet event body — 17 pt with a 23.805 sp line */
    val detailBody = fgType(17f).copy(lineHeight = 23.805f.sp)

    /** Accordion heading — 16 pt bold */
    val accordion = fgType(16f, bold = true, relativeTo = FgTextStyle.Callout)

    /** Body prose — 16 pt regular */
    val body16 = fgType(16f, relativeTo = FgTextStyle.Callout)

    /** Row title — 15 pt bold */
    val label15Bold = fgType(15f, bold = true, relativeTo = FgTextStyle.Subheadline)

    /** Row prose — 15 pt regular */
    val body15 = fgType(15f, relativeTo = FgTextStyle.Subheadline)

    /** Compact bold label — 14 pt */
    val label14Bold = fgType(14f, bold = true, relativeTo = FgTextStyle.Footnote)

    /** Hint text — 14 pt regular */
    val body14 = fgType(14f, relativeTo = FgTextStyle.Footnote)

    /** Empty-state head — 13 pt bold */
    val label13Bold = fgType(13f, bold = true, relativeTo = FgTextStyle.Footnote)

    /** Small prose — 13 pt regular */
    val body13 = fgType(13f, relativeTo = FgTextStyle.Footnote)

    /** Count badges and metadata — 12 pt bold */
    val caption12Bold = fgType(12f, bold = true, relativeTo = FgTextStyle.Caption)

    /** Compact prose — 12 pt caption */
    val caption12 = fgType(12f, relativeTo = FgTextStyle.Caption)

    /** Small emphasised labels — 11 pt bold */
    val caption11Bold = fgType(11f, bold = true, relativeTo = FgTextStyle.Caption2)

    /** Category kickers — 11 pt bold, tracking +1.0 */
    val kicker11 = fgType(11f, bold = true, relativeTo = FgTextStyle.Caption2, trackingPt = 1f)

    /** Detail-line marks — 11 pt regular */
    val caption11 = fgType(11f, relativeTo = FgTextStyle.Caption2)

    /** Weekday label — 10 pt bold, tracking +0.5 */
    val weekday10 = fgType(10f, bold = true, relativeTo = FgTextStyle.Caption2, trackingPt = 0.5f)

    /** Now-line clock — 10 pt bold */
    val nowClock10 = fgType(10f, bold = true, relativeTo = FgTextStyle.Caption2)

    /** Time-axis hours and row subtitles — 10 pt regular */
    val micro10 = fgType(10f, relativeTo = FgTextStyle.Caption2)

    /** Section word — 18 pt regular */
    val body18 = fgType(18f, relativeTo = FgTextStyle.Headline)

    /** Same style as [creditLink] */
    val label17Bold = creditLink

    /** Section label — 11 pt bold, tracking +0.8 */
    val sectionHeading11 = fgType(11f, bold = true, relativeTo = FgTextStyle.Caption2, trackingPt = 0.8f)

    /** Same style as [nowClock10] */
    val caption10Bold = nowClock10

    /** The "+" pill — 14 pt bold with tabular figures */
    val plusPill = fgType(14f, bold = true, tabular = true)

    /** The category toggle's "All" label — 30% of the diameter */
    fun categoryAll(diameter: Dp, density: Density): TextStyle =
        fgType(with(density) { (diameter * 0.30f).toSp().value }, bold = true)

    /** The category toggle's count badge — 23% of the diameter, tabular figures */
    fun countBadge(diameter: Dp, density: Density): TextStyle =
        fgType(with(density) { (diameter * 0.23f).toSp().value }, bold = true, tabular = true)

    /** Day-column North mark — a fixed 14 dp converted to sp */
    fun northMark(density: Density): TextStyle = fgType(with(density) { 14.dp.toSp().value }, bold = true)
}
