/*
 * A rectangle of doubles that derives only its horizontal and vertical centres.
 */
package com.ixlevo

data class RectMerc(val x: Double, val y: Double, val w: Double, val h: Double) {
    val midX get() = x + w / 2
    val midY get() = y + h / 2
}
