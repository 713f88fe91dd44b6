package com.ixlevo

/// A small particle: position, opacity and size.
data class Speck(
    val x: Double,
    val y: Double,
    val alpha: Double,
    val w: Double,
    val h: Double,
)
