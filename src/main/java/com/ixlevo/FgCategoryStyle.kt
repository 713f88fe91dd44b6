/*
 * Gives each Category a visual style (short labels, light and dark colors and a glyph drawable)
 * and draws category icons in Compose. A private table built through style() holds one
 * FgCategoryStyle per category, and Category.fg reads from it. Derived colors such as wash and
 * ring come from the solid color at fixed alpha constants. CategoryGlyph tints the drawable, and
 * CategoryDisc reads the theme's dark flag to choose fill, ring and glyph color from the selected
 * state.
 */
package com.ixlevo

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every color is stored ready to use; the accessors below only choose among them by the dark,
 * quiet or spanish flag, except wash and ring, which change alpha on solid.
 */
data class FgCategoryStyle(
    val shortEn: String,
    val shortEs: String,
    val solid: Color,        // solid fill
    val glyphLight: Color,   // glyph, light mode
    val glyphDark: Color,    // glyph, dark mode
    val onSolid: Color,      // content color on the solid fill
    val stripeLightCurrent: Color,
    val stripeLightQuiet: Color,
    val stripeDarkCurrent: Color,
    val stripeDarkQuiet: Color,
    @DrawableRes val glyphRes: Int,
) {
    /** Event-block wash: rgba(solid, 0.16). */
    val wash: Color get() = solid.copy(alpha = WASH_ALPHA)

    /**
     * Returns shortEs when spanish is true, otherwise shortEn; fullName gives the longer label.
     */
    fun shortName(spanish: Boolean): String = if (spanish) shortEs else shortEn

    /** Glyph color for the scheme. */
    fun glyph(dark: Boolean): Color = if (dark) glyphDark else glyphLight

    /**
     * Ring color for the current-event sweep: the dark glyph color in dark
     * mode, the solid color at reduced alpha in light mode.
     */
    fun ring(dark: Boolean): Color = if (dark) glyphDark else solid.copy(alpha = RING_ALPHA_LIGHT)

    /**
     * dark is checked before quiet, so the two dark cases match first. Example: dark false and
     * quiet true skip both dark branches and return stripeLightQuiet.
     */
    fun stripe(dark: Boolean, quiet: Boolean): Color = when {
        dark && quiet -> stripeDarkQuiet
        dark          -> stripeDarkCurrent
        quiet         -> stripeLightQuiet
        else          -> stripeLightCurrent
    }

    companion object {
        /**
         * 0.52 is the same factor CategoryDisc multiplies the diameter by to size its glyph.
         */
        const val GLYPH_SCALE: Float = 0.52f
        /**
         * Used by ring only in light mode; dark mode uses glyphDark at its own alpha.
         */
        const val RING_ALPHA_LIGHT: Float = 0.45f
        /**
         * Alpha applied to solid to get wash, the fill of an unselected disc.
         */
        const val WASH_ALPHA: Float = 0.16f
    }
}

// Per-category style table: short labels (English / Spanish), colors as opaque RGB and the glyph drawable.
private val styles: Map<Category, FgCategoryStyle> = mapOf(
    Category.ELECTRONIC to style("EDM", "EDM", 0x5B45E6, 0x5641D7, 0x9283E5, 0xFFFFFF,
        0x6853E8, 0x8A80C6, 0x9587EF, 0x6458B4, R.drawable.fg_cat_electronic),
    Category.LATIN_MUSIC to style("Latin", "Latina", 0xDB3A64, 0xA8304F, 0xE0708C, 0xFFFFFF,
        0xCD2651, 0xBC7487, 0xE56F8E, 0x9C4C61, R.drawable.fg_cat_latin_music),
    Category.LIVE_MUSIC to style("Live", "En vivo", 0xA346D6, 0x843BAD, 0xBA7ADA, 0xFFFFFF,
        0x9D3BD3, 0xA379BA, 0xBD79E1, 0x82519C, R.drawable.fg_cat_live_music),
    Category.ARTS to style("Arts", "Arte", 0xCC3F9C, 0x9D3479, 0xD672B2, 0xFFFFFF,
        0xBD328D, 0xB3769E, 0xD971B6, 0x904F7A, R.drawable.fg_cat_arts),
    Category.FIESTAS to style("Festivals", "Festivales", 0xE9A21C, 0x815C17, 0xE9A21C, 0x111111,
        0x91630E, 0xA58445, 0xC78913, 0x7A6133, R.drawable.fg_cat_fiestas),
    Category.PARTIES to style("Parties", "Fiestas", 0xF2694F, 0x9C4837, 0xF2735B, 0xFFFFFF,
        0xCD2F11, 0xC27466, 0xF16C53, 0x9E4E3F, R.drawable.fg_cat_parties),
    Category.FOOD to style("Food", "Comida", 0x139E6B, 0x126D4C, 0x38AB80, 0xFFFFFF,
        0x0F7B54, 0x429879, 0x14AA73, 0x317059, R.drawable.fg_cat_food),
    Category.CIVIC to style("Civic", "Cívico", 0x2F5FDE, 0x2B55C3, 0x7390E0, 0xFFFFFF,
        0x3463DF, 0x7488BE, 0x7192E9, 0x4B63A1, R.drawable.fg_cat_civic),
    Category.HEALTH to style("Health", "Salud", 0x2BBFA4, 0x1F6F60, 0x2BBFA4, 0x111111,
        0x1B7968, 0x4E9588, 0x26A78F, 0x396E65, R.drawable.fg_cat_health),
    Category.FAMILY_YOUTH to style("Family", "Familia", 0x0E8CA6, 0x0F687B, 0x46A3B6, 0xFFFFFF,
        0x0C768C, 0x4394A4, 0x10A3C1, 0x316D79, R.drawable.fg_cat_family_youth),
    Category.CRUISING to style("Cruising", "Autos", 0x2A3486, 0x2A3486, 0x8589B2, 0xFFFFFF,
        0x5662CA, 0x8086B5, 0x8790D9, 0x5A619A, R.drawable.fg_cat_cruising),
    Category.CYCLING to style("Cycling", "Ciclismo", 0x2EA4EC, 0x226690, 0x2EA4EC, 0x111111,
        0x1071AD, 0x5090B7, 0x1C9CEA, 0x386A89, R.drawable.fg_cat_cycling),
    Category.SPORTING to style("Sports", "Deportes", 0x4E9E3A, 0x396D2C, 0x66A954, 0xFFFFFF,
        0x3C7A2D, 0x68945D, 0x53A83D, 0x4C6D44, R.drawable.fg_cat_sporting),
    Category.UNCATEGORIZED to style("Other", "Otros", 0x7D8590, 0x5C6169, 0x9399A1, 0xFFFFFF,
        0x6C6C6C, 0x898989, 0x959595, 0x656565, R.drawable.fg_cat_uncategorized),
)

/**
 * Takes RGB values as Long and ORs in 0xFF000000, making each color fully opaque. Example:
 * 0x5B45E6 becomes 0xFF5B45E6. Arguments go to the constructor by position, so their order must
 * match the FgCategoryStyle fields.
 */
private fun style(
    shortEn: String, shortEs: String, solid: Long,
    glyphL: Long, glyphD: Long, onSolid: Long,
    lCur: Long, lQuiet: Long, dCur: Long, dQuiet: Long,
    res: Int,
) = FgCategoryStyle(
    shortEn, shortEs,
    Color(solid or 0xFF000000), Color(glyphL or 0xFF000000),
    Color(glyphD or 0xFF000000), Color(onSolid or 0xFF000000),
    Color(lCur or 0xFF000000), Color(lQuiet or 0xFF000000),
    Color(dCur or 0xFF000000), Color(dQuiet or 0xFF000000),
    res,
)

/**
 * getValue throws NoSuchElementException for a category with no entry in styles, so each new
 * Category value needs a row in that table.
 */
val Category.fg: FgCategoryStyle
    get() = styles.getValue(this)

/** Full, localized name of the category. */
fun Category.fullName(spanish: Boolean): String = label(spanish)

/** The category icon as a tinted painter. */
@Composable
fun CategoryGlyph(category: Category, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    // BlendMode.SrcIn keeps the drawable's shape and alpha but replaces its colors with tint. The
    // null contentDescription keeps accessibility services from reading the icon.
    Image(
        painter = painterResource(category.fg.glyphRes),
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint, BlendMode.SrcIn),
    )
}

/**
 * Circular category disc: solid fill with the on-solid glyph when selected, otherwise the wash fill
 * with an inside ring and the theme-dependent glyph color.
 */
@Composable
fun CategoryDisc(category: Category, diameter: Dp, selected: Boolean = false, modifier: Modifier = Modifier) {
    // The style is looked up once and used for fill, ring and glyph color below.
    val fg = category.fg
    // isDark from FgTheme.palette sets the ring and the unselected glyph color; the selected state
    // does not use it, and a selected disc gets no ring stroke.
    val dark = FgTheme.palette.isDark
    Box(modifier = modifier.size(diameter).clip(CircleShape).background(if (selected) fg.solid else fg.wash)
        .then(if (selected) Modifier else Modifier.fgStroke(CircleShape, fg.ring(dark), 1.5.dp, FgStroke.Inside)),
        contentAlignment = Alignment.Center) {
        // The glyph is 0.52 of the disc. Example: a 40.dp disc holds a 20.8.dp glyph, tinted
        // onSolid on the solid fill when selected, otherwise glyph(dark) over the wash.
        CategoryGlyph(category, diameter * 0.52f, if (selected) fg.onSolid else fg.glyph(dark))
    }
}
