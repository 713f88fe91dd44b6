/*
 * Supplies the app theme. FgTheme picks the maroon dark or light palette from its flag and
 * publishes it through LocalFgPalette, with a 44 dp touch target and no ripple. It then runs
 * MaterialTheme with a colour scheme mapped from that palette and with FgTypography, and composes
 * content last, under ink as the default content colour. Code that reads LocalFgPalette outside
 * any FgTheme gets the maroonLight default instead.
 */
package com.ixlevo

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * This is a static local, so providing a different palette recomposes everything under the
 * provider rather than only the readers.
 */
val LocalFgPalette: ProvidableCompositionLocal<FgPalette> = staticCompositionLocalOf { FgPalette.maroonLight }

/**
 * Both branches pass identical arguments, and isDark only picks which Material defaults fill roles
 * not named here. Every accent-like role, error included, maps to accent and onAccent, and every
 * container role maps to action. The scrim is black at alpha 0x66, which is 102 of 255, about 40%.
 */
fun FgPalette.toColorScheme(): ColorScheme = if (isDark) darkColorScheme(
    primary = accent,
    onPrimary = onAccent,
    primaryContainer = accent,
    onPrimaryContainer = onAccent,
    inversePrimary = accent,
    secondary = accent,
    onSecondary = onAccent,
    secondaryContainer = accent,
    onSecondaryContainer = onAccent,
    tertiary = accent,
    onTertiary = onAccent,
    tertiaryContainer = accent,
    onTertiaryContainer = onAccent,
    background = background,
    onBackground = ink,
    surface = background,
    onSurface = ink,
    surfaceVariant = action,
    onSurfaceVariant = muted,
    surfaceTint = Color.Transparent,
    inverseSurface = ink,
    inverseOnSurface = background,
    error = accent,
    onError = onAccent,
    errorContainer = accent,
    onErrorContainer = onAccent,
    outline = rule,
    outlineVariant = rule,
    scrim = Color(0x66000000),
    surfaceBright = background,
    surfaceDim = background,
    surfaceContainer = action,
    surfaceContainerHigh = action,
    surfaceContainerHighest = action,
    surfaceContainerLow = action,
    surfaceContainerLowest = action
) else lightColorScheme(
    primary = accent,
    onPrimary = onAccent,
    primaryContainer = accent,
    onPrimaryContainer = onAccent,
    inversePrimary = accent,
    secondary = accent,
    onSecondary = onAccent,
    secondaryContainer = accent,
    onSecondaryContainer = onAccent,
    tertiary = accent,
    onTertiary = onAccent,
    tertiaryContainer = accent,
    onTertiaryContainer = onAccent,
    background = background,
    onBackground = ink,
    surface = background,
    onSurface = ink,
    surfaceVariant = action,
    onSurfaceVariant = muted,
    surfaceTint = Color.Transparent,
    inverseSurface = ink,
    inverseOnSurface = background,
    error = accent,
    onError = onAccent,
    errorContainer = accent,
    onErrorContainer = onAccent,
    outline = rule,
    outlineVariant = rule,
    scrim = Color(0x66000000),
    surfaceBright = background,
    surfaceDim = background,
    surfaceContainer = action,
    surfaceContainerHigh = action,
    surfaceContainerHighest = action,
    surfaceContainerLow = action,
    surfaceContainerLowest = action
)

/**
 * The opt-in is needed for LocalRippleConfiguration, which Material 3 marks experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FgTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val palette = if (darkTheme) FgPalette.maroonDark else FgPalette.maroonLight
    // 44 dp replaces Material's 48 dp minimum touch size, and a null ripple configuration turns
    // off the ripple in Material components. Both are provided outside MaterialTheme and stay
    // visible inside it.
    CompositionLocalProvider(
        LocalFgPalette provides palette,
        LocalMinimumInteractiveComponentSize provides 44.dp,
        LocalRippleConfiguration provides null,
    ) {
        MaterialTheme(
            colorScheme = palette.toColorScheme(),
            typography = FgTypography,
        ) {
            // This sits inside MaterialTheme so content sees ink instead of LocalContentColor's
            // black default. That default would leave unstyled text and icons black on the dark
            // background.
            CompositionLocalProvider(LocalContentColor provides palette.ink) {
                content()
            }
        }
    }
}
