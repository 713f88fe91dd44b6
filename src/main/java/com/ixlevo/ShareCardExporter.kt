package com.ixlevo

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ShareCardExporter {
    /** The export bitmap encoded as PNG, or null when the content doesn't fit. */
    fun exportPng(request: ShareCardRequest, fonts: ShareCardFonts): ByteArray? {
        val bitmap = ShareCardRenderer.render(request, fonts) ?: return null
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        return out.toByteArray()
    }
}

/**
 * Writes the exported PNG to a share file and opens the system share sheet for it, as [shareCard]
 * does for a freshly rendered card. A file that can't be written or served is dropped. The
 * composer also passes now, format and hasFlyer; nothing beside this call shows a use for them.
 */
internal suspend fun exportShareCard(
    context: Context,
    png: ByteArray,
    content: ShareCardContent,
    now: Instant,
    format: ShareCardFormat,
    hasFlyer: Boolean,
    spanish: Boolean,
) {
    val file = withContext(Dispatchers.IO) { ShareCardFiles.write(context, png, content.shownTitle) }
    sendShareFile(context, file, content, spanish)
}
