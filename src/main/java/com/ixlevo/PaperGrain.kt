/*
 * Builds a 128-pixel grain texture of faint rectangles and short lines on an Android bitmap, keeps
 * one per theme, and repeats it behind a composable. `ops` draws every random value. `tile`
 * renders those values once for each dark flag, under a lock, and caches the bitmap. `paperGrain`
 * reads the dark flag from the palette and tiles the cached bitmap through a shader brush.
 */
package com.ixlevo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.roundToInt

/**
 * Procedural paper grain: a tile of faint specks and hairlines, built once per theme and cached.
 */
internal object PaperGrain {
    const val TILE_PX = 128

    /**
     * Slot 0 holds the light tile and slot 1 the dark one. The array is also the lock, so
     * concurrent callers build each tile at most once.
     */
    private val tiles = arrayOfNulls<ImageBitmap>(2) // [light, dark]

    /** Scatters 1200 specks and 60 short hairlines over one tile, drawn from [random]. */
    internal fun ops(random: GrainRandom = GrainRandom()): PaperGrainOps {
        val specks = List(1200) {
            val x = random.unit() * TILE_PX
            val y = random.unit() * TILE_PX
            // If unit values lie in 0 to 1, the 8-bit alpha ranges from 6 (0.025 × 255) to 13
            // (0.05 × 255).
            val alpha = random.unit() * 0.025 + 0.025
            val w = random.unit() * 1.1 + 0.35
            val h = random.unit() * 0.7 + 0.35
            Speck(x, y, alpha, w, h)
        }
        val hairlines = List(60) {
            val x1 = random.unit() * TILE_PX
            val y1 = random.unit() * TILE_PX
            // With unit values in 0 to 1, each line runs 1 to 5 px rightward and drifts at most
            // half a pixel vertically.
            val x2 = x1 + 1 + random.unit() * 4
            val y2 = y1 + random.unit() - 0.5
            Hairline(x1, y1, x2, y2)
        }
        return PaperGrainOps(specks, hairlines)
    }

    /** Cached grain tile: black grain for light, white grain for dark; drawn on first use. */
    fun tile(dark: Boolean): ImageBitmap = synchronized(tiles) {
        tiles[if (dark) 1 else 0] ?: Bitmap.createBitmap(TILE_PX, TILE_PX, Bitmap.Config.ARGB_8888).let { bmp ->
            val canvas = Canvas(bmp)
            val rgb = if (dark) 0xFFFFFF else 0
            val fill = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.FILL
            }
            val stroke = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.STROKE
                strokeWidth = 0.4f
            }
            val ops = ops()
            for (speck in ops.specks) {
                // Packs the rounded alpha into the top byte over the theme RGB. For example, an
                // alpha of 0.03 becomes 8.
                fill.color = (((speck.alpha * 255).roundToInt() and 0xff) shl 24) or rgb
                fill.alpha = (speck.alpha * 255).roundToInt()
                canvas.drawRect(
                    speck.x.toFloat(),
                    speck.y.toFloat(),
                    (speck.x + speck.w).toFloat(),
                    (speck.y + speck.h).toFloat(),
                    fill,
                )
            }
            stroke.color = rgb or 0xFF000000.toInt()
            // 0.035 × 255 = 8.925, which rounds to 9.
            stroke.alpha = (0.035 * 255).roundToInt()
            for (hairline in ops.hairlines) {
                canvas.drawLine(
                    hairline.x1.toFloat(),
                    hairline.y1.toFloat(),
                    hairline.x2.toFloat(),
                    hairline.y2.toFloat(),
                    stroke,
                )
            }
            // Stores the bitmap before returning it, so later calls for this theme skip drawing.
            bmp.asImageBitmap().also { tiles[if (dark) 1 else 0] = it }
        }
    }
}

/** Repeats the theme's grain tile over the element, above its background and below its content. */
fun Modifier.paperGrain(): Modifier = composed {
    val dark = FgTheme.palette.isDark
    // Keyed on the dark flag, so the brush is rebuilt when the theme changes.
    val grain = remember(dark) { ShaderBrush(ImageShader(PaperGrain.tile(dark), TileMode.Repeated, TileMode.Repeated)) }
    Modifier.drawBehind { drawRect(grain) }
}
