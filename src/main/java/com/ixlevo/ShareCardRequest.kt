package com.ixlevo

import android.graphics.Bitmap
import java.time.Instant

/**
 * One card export: [content] is what the card tells, the remaining
 * fields are how it looks.
 */
data class ShareCardRequest(
    val content: ShareCardContent,
    val design: ShareCardDesign,
    val format: ShareCardFormat,
    val appearance: ShareCardAppearance,
    val colorway: Int,
    val flyer: Bitmap?,
    val now: Instant,
    val artworkEnabled: Boolean = true,
    val background: ShareCardBackground = ShareCardBackground.BLUR,
)
