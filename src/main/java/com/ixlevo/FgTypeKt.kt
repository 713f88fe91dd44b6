@file:JvmName("FgTypeKt")

package com.ixlevo

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Nimbus Sans in regular and bold */
val nimbusSans = FontFamily(
    Font(R.font.nimbus_sans_regular, FontWeight.Normal),
    Font(R.font.nimbus_sans_bold, FontWeight.Bold),
)

/** The app's single type face; every role resolves through this binding. */
val fgFontFamily: FontFamily = nimbusSans

/** Line box anchored at the bottom, no trim. */
private val fgLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Bottom,
    trim = LineHeightStyle.Trim.None,
)

/**
 * Without font padding, the line height set in fgType alone sets the line box, rather than the
 * font's own extra top and bottom padding.
 */
private val fgPlatformStyle = PlatformTextStyle(includeFontPadding = false)

/**
 * One type rung: [bold] picks the weight, [relativeTo] names the text-style rung, [trackingPt] is the
 * letter spacing in sp and [tabular] turns on tabular figures. Line height is 1.192 em for bold and
 * 1.165 em for regular.
 */
fun fgType(
    size: Float,
    bold: Boolean = false,
    relativeTo: FgTextStyle = FgTextStyle.Body,
    trackingPt: Float = 0f,
    tabular: Boolean = false,
): TextStyle {
    // Line height is in em, so it scales with size: 17 sp regular gives 17 × 1.165 = 19.805 sp,
    // and 34 sp bold gives 40.528 sp.
    return TextStyle(
        fontFamily = fgFontFamily,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontSize = size.sp,
        lineHeight = (if (bold) 1.192f else 1.165f).em,
        letterSpacing = trackingPt.sp,
        fontFeatureSettings = if (tabular) "tnum" else null,
        platformStyle = fgPlatformStyle,
        lineHeightStyle = fgLineHeightStyle,
    )
}

/** Material typography with every role set in the app's face. */
val FgTypography = Typography(
    displayLarge = fgType(34f, bold = true),
    displayMedium = fgType(28f, bold = true),
    displaySmall = fgType(24f, bold = true),
    headlineLarge = fgType(34f, bold = true),
    headlineMedium = fgType(24f, bold = true),
    headlineSmall = fgType(20f, bold = true),
    titleLarge = fgType(20f, bold = true),
    titleMedium = fgType(17f, bold = true),
    titleSmall = fgType(15f, bold = true),
    bodyLarge = fgType(17f),
    bodyMedium = fgType(15f),
    bodySmall = fgType(13f),
    labelLarge = fgType(15f, bold = true),
    labelMedium = fgType(13f, bold = true),
    labelSmall = fgType(11f, bold = true),
)

/** Whether the user's font scale is at an accessibility size (150% or more). */
@Composable
fun fgAccessibilitySize(): Boolean = LocalDensity.current.fontScale >= 1.5f

/**
 * Caps the font scale for [content] at [maxScale]: below the cap the content composes as is, above it
 * the content gets a density with the same pixel density and the capped font scale.
 */
@Composable
fun FgFontScaleCap(maxScale: Float = 1.353f, content: @Composable () -> Unit) {
    val base = LocalDensity.current
    // A scale equal to the cap keeps the inherited density untouched. At scale 2.0 with the
    // default cap, 17 sp text renders at 17 × 1.353 ≈ 23 dp instead of 34 dp.
    if (base.fontScale <= maxScale) {
        content()
    } else {
        // Pixel density stays at base.density, so dp sizes are unchanged and only sp text is
        // capped.
        CompositionLocalProvider(LocalDensity provides Density(base.density, maxScale), content = content)
    }
}

/**
 * Scales [base] with the user's font size (read as sp and converted back to dp), never below [base]
 * and never above [max].
 */
@Composable
fun fgScaled(base: Dp, max: Dp = Dp.Infinity): Dp =
    with(LocalDensity.current) { base.value.sp.toDp() }.coerceIn(base, max)

/** [fgScaled] called on the base size. */
@Composable
@JvmName("fgScaledFrom")
fun Dp.fgScaled(max: Dp = Dp.Infinity): Dp = fgScaled(this, max)
