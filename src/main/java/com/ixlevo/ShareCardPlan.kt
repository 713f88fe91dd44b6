package com.ixlevo

import android.graphics.Canvas

/**
 * The laid-out card: its measurements plus a draw function that renders
 * the same layout onto a canvas.
 */
class ShareCardPlan internal constructor(
    /** False when the content doesn't fit the card. */
    val fits: Boolean,
    val titleSize: Float,
    val scale: Float,
    internal val draw: (canvas: Canvas) -> Unit,
)
