package com.ixlevo

import kotlin.ranges.IntRange

// Card formats: sizes in points, exported at 3 px per point.
enum class ShareCardFormat(
    val heightPt: Int,
    private val english: String,
    private val spanish: String,
) {
    STORY(640, "Story", "Historia"),
    POST(450, "Post", "Publicaci\u00f3n"),
    ;

    /**
     * All formats are 360 pt wide (1080 px). STORY is 1920 px tall and POST 1350 px.
     */
    val widthPt: Int get() = 360
    val widthPx: Int get() = widthPt * 3
    val heightPx: Int get() = heightPt * 3

    fun label(spanish: Boolean): String = if (spanish) this.spanish else english

    // Vertical px range of the card's content area.
    val contentYPx: IntRange
        get() = if (this == STORY) 222..1436 else 72..1278
}
