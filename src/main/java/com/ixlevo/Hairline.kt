package com.ixlevo

/** A hairline from (x1, y1) to (x2, y2). */
data class Hairline(val x1: Double, val y1: Double, val x2: Double, val y2: Double)
