package com.ixlevo

import androidx.compose.ui.graphics.Color

/**
 * The app's colour roles. FgTheme picks [maroonLight] or [maroonDark] by the system's dark setting;
 * toColorScheme maps the roles onto Material's.
 */
class FgPalette(
    val isDark: Boolean,
    val ink: Color,
    val secondaryInk: Color,
    val muted: Color,
    val quietInk: Color,
    val accent: Color,
    val onAccent: Color,
    val accentWash: Color,
    val accentRing: Color,
    val accentLink: Color,
    val background: Color,
    val header: Color,
    val panel: Color,
    val action: Color,
    val controlSurface: Color,
    val rule: Color,
    val quietRing: Color,
    val railLine: Color,
    val mist: Color,
    val wordmark: Color,
    val mapsGreen: Color,
    val messagesBlue: Color,
    val coverChargeInk: Color,
    val glassCapsule: Color,
    val glassTile: Color,
    val glassGlyph: Color,
    val menuSurface: Color,
    val menuRim: Color,
    val sheetBar: Color,
    val sheetScrim: Color,
    val sheetTitle: Color,
    val toolbarAccent: Color,
    val creditButton: Color,
    val onCreditButton: Color,
    val creditOutline: Color,
    val segmentTrack: Color,
    val segmentThumb: Color,
    val segmentLabel: Color,
    val mapChrome: Color,
    val mapHandle: Color,
    val markerGlass: Color,
    val markerLater: Color,
    val markerFaded: Color,
    val markerGlyph: Color,
    val hollowMarkerFill: Color,
) {
    /** Same colour as [ink] */
    val inkPrimary: Color get() = ink

    /** Same colour as [ink] */
    val textPrimary: Color get() = ink

    /** Same colour as [secondaryInk] */
    val inkSecondary: Color get() = secondaryInk

    /** Same colour as [secondaryInk] */
    val textSecondary: Color get() = secondaryInk

    /** Same colour as [rule] */
    val outlineVariant: Color get() = rule

    companion object {
        val maroonLight = FgPalette(
            isDark = false,
            ink = Color(0xFF1F1A17),
            secondaryInk = Color(0xFF4D4540),
            muted = Color(0xFF6E655E),
            quietInk = Color(0xFF7A716A),
            accent = Color(0xFF7D1F2E),
            onAccent = Color(0xFFFFFFFF),
            accentWash = Color(0xFFF3E3E5),
            accentRing = Color(0xFFD9B3B9),
            accentLink = Color(0xFF7D1F2E),
            background = Color(0xFFF7F3EC),
            header = Color(0xFFF7F3EC),
            panel = Color(0xFFFFFFFF),
            action = Color(0xFFEDE7DE),
            controlSurface = Color(0xFFEFEAE2),
            rule = Color(0xFFDDD5CB),
            quietRing = Color(0xFFC9C0B6),
            railLine = Color(0xFFDDD5CB),
            mist = Color(0xFFD9D3CC),
            wordmark = Color(0xFF7D1F2E),
            mapsGreen = Color(0xFF276A2B),
            messagesBlue = Color(0xFF007AFF),
            coverChargeInk = Color(0xFF8A5A00),
            glassCapsule = Color(0xE6FFFFFF),
            glassTile = Color(0xF2FFFFFF),
            glassGlyph = Color(0xFF1F1A17),
            menuSurface = Color(0xFFFFFFFF),
            menuRim = Color(0x1F000000),
            sheetBar = Color(0xFFF7F3EC),
            sheetScrim = Color(0x66000000),
            sheetTitle = Color(0xFF1F1A17),
            toolbarAccent = Color(0xFF7D1F2E),
            creditButton = Color(0xFF1F1A17),
            onCreditButton = Color(0xFFF7F3EC),
            creditOutline = Color(0xFFDDD5CB),
            segmentTrack = Color(0xFFEAE4DC),
            segmentThumb = Color(0xFFFFFFFF),
            segmentLabel = Color(0xFF1F1A17),
            mapChrome = Color(0xFFF7F3EC),
            mapHandle = Color(0xFFC4BCB4),
            markerGlass = Color(0xFF7D1F2E),
            markerLater = Color(0xFF9A5B66),
            markerFaded = Color(0xFFB8AFA8),
            markerGlyph = Color(0xFFFFFFFF),
            hollowMarkerFill = Color(0xFFFFFFFF),
        )

        val maroonDark = FgPalette(
            isDark = true,
            ink = Color(0xFFF2EDE8),
            secondaryInk = Color(0xFFCFC7C1),
            muted = Color(0xFFA59C96),
            quietInk = Color(0xFF8C837E),
            accent = Color(0xFFE8919C),
            onAccent = Color(0xFF3A0B13),
            accentWash = Color(0xFF3A1F24),
            accentRing = Color(0xFF7A3A45),
            accentLink = Color(0xFFE8919C),
            background = Color(0xFF161314),
            header = Color(0xFF161314),
            panel = Color(0xFF221E1F),
            action = Color(0xFF2B2627),
            controlSurface = Color(0xFF262223),
            rule = Color(0xFF3A3536),
            quietRing = Color(0xFF4A4445),
            railLine = Color(0xFF3A3536),
            mist = Color(0xFF4A4445),
            wordmark = Color(0xFFF2EDE8),
            mapsGreen = Color(0xFF7CC47F),
            messagesBlue = Color(0xFF0A84FF),
            coverChargeInk = Color(0xFFE0B25C),
            glassCapsule = Color(0xD92B2627),
            glassTile = Color(0xE62B2627),
            glassGlyph = Color(0xFFF2EDE8),
            menuSurface = Color(0xFF2B2728),
            menuRim = Color(0xFF383434),
            sheetBar = Color(0xFF1C191A),
            sheetScrim = Color(0x99000000),
            sheetTitle = Color(0xFFF2EDE8),
            toolbarAccent = Color(0xFFE8919C),
            creditButton = Color(0xFFF2EDE8),
            onCreditButton = Color(0xFF161314),
            creditOutline = Color(0xFF3A3536),
            segmentTrack = Color(0xFF2B2627),
            segmentThumb = Color(0xFF4A4445),
            segmentLabel = Color(0xFFF2EDE8),
            mapChrome = Color(0xFFE8E3DD),
            mapHandle = Color(0xFF5A5455),
            markerGlass = Color(0xFFE8919C),
            markerLater = Color(0xFFB98790),
            markerFaded = Color(0xFF5E5758),
            markerGlyph = Color(0xFF3A0B13),
            hollowMarkerFill = Color(0xFF221E1F),
        )
    }
}
