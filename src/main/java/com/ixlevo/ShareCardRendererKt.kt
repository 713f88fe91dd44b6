@file:JvmName("ShareCardRendererKt")

package com.ixlevo

import android.graphics.Canvas
import android.graphics.Paint

/**
 * Fills from the origin in the canvas's current units, which are points once preview scales it.
 */
internal fun Canvas.fill(color: Int, w: Float, h: Float) {
    drawRect(0f, 0f, w, h, Paint().apply { this.color = color })
}

// The colour as ARGB with alpha [a] in 0..1.
internal fun ShareRGB.alpha(a: Double): Int = argb and 0x00FFFFFF or ((a * 255).toInt() and 0xFF shl 24)
