package com.ixlevo

import android.content.Context

import java.io.File

/** Renders the card and writes it to a file; returns the file, or null on failure. */
internal fun renderShareFile(
    request: ShareCardRequest,
    fonts: ShareCardFonts,
    context: Context,
    content: ShareCardContent,
): File? {
    // The bitmap is recycled once written, whether or not the write succeeded; only the file is
    // returned.
    val bitmap = ShareCardRenderer.render(request, fonts)
    return bitmap?.let {
        val file = ShareCardFiles.write(context, it, content.shownTitle)
        it.recycle()
        file
    }
}
