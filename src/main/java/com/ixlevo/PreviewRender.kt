package com.ixlevo

/** The 720px share-card preview. */
internal fun previewShareCard(r: ShareCardRequest, fonts: ShareCardFonts) =
    ShareCardRenderer.preview(r, fonts, 720)
