package com.ixlevo

/**
 * How a segment is decorated: the line running along it and an optional bracket part.
 */
data class Decor(
    val line: LineSpan = LineSpan.NONE,
    val bracket: BracketPart? = null,
)
