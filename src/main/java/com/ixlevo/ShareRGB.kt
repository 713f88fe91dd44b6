/*
 * Represents a color as three channels from 0 to 1. It derives packed ARGB, relative luminance,
 * contrast ratio, a black-or-white ink choice and linear blends, and computes each value anew on
 * every read.
 */
package com.ixlevo

import kotlin.math.pow

data class ShareRGB(val r: Double, val g: Double, val b: Double) {
    /**
     * Alpha is always 0xFF. Each channel is clamped and rounded, so 0.5 becomes 128 and 1.2
     * becomes 255.
     */
    val argb: Int
        get() = (0xFF shl 24) or
            (channel(r) shl 16) or
            (channel(g) shl 8) or
            channel(b)

    /**
     * The ratio is symmetric and never below 1; black against white gives 21.
     */
    fun contrast(o: ShareRGB): Double {
        val lighter = maxOf(luminance, o.luminance)
        val darker = minOf(luminance, o.luminance)
        return (lighter + 0.05) / (darker + 0.05)
    }

    /**
     * A tie goes to black.
     */
    val readableInk: ShareRGB
        get() = if (contrast(BLACK) >= contrast(WHITE)) BLACK else WHITE

    val luminance: Double
        get() = 0.2126 * linearize(r) + 0.7152 * linearize(g) + 0.0722 * linearize(b)

    /**
     * f is not clamped. A value of 0 returns this color and 1 returns o; values outside that range
     * extrapolate past either color.
     */
    fun mix(o: ShareRGB, f: Double): ShareRGB =
        ShareRGB(
            r = r + (o.r - r) * f,
            g = g + (o.g - g) * f,
            b = b + (o.b - b) * f,
        )

    private fun channel(value: Double): Int =
        (value.coerceIn(0.0, 1.0) * 255 + 0.5).toInt()

    companion object {
        val BLACK = ShareRGB(0.0, 0.0, 0.0)
        val WHITE = ShareRGB(1.0, 1.0, 1.0)

        // For example, 0xFF8000 gives r 1.0, g 128/255 and b 0.
        fun hex(v: Int): ShareRGB =
            ShareRGB(
                r = ((v shr 16) and 0xFF) / 255.0,
                g = ((v shr 8) and 0xFF) / 255.0,
                b = (v and 0xFF) / 255.0,
            )

        private fun linearize(value: Double): Double =
            if (value <= 0.03928) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
    }
}
