/*
 * Bundles three string-keyed maps: point offsets, rectangles and string-to-string blocked entries.
 */
package com.ixlevo

data class MarkerPlacement(
    val offsets: Map<String, ScreenPointDp>,
    val frames: Map<String, RectDp>,
    val blocked: Map<String, String>,
)
