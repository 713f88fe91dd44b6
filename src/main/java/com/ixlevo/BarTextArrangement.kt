package com.ixlevo

/**
 * How a bar's words are laid out. `lines` is how many lines to let the title reach,
 * and `detailsTop` is where the option line is placed (null when it is not drawn).
 */
data class BarTextArrangement(
    val inline: Boolean,
    val top: Float,
    val lines: Int,
    val height: Float,
    val showsSymbol: Boolean,
    val detailsTop: Float?,
)
