@file:JvmName("MarketImagesKt")

package com.ixlevo

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Foto de comercio cargada del origen (`https:` remoto o data: del asset):
 *  primero la caché en memoria (el fallback solo aparece si NO estaba
 *  cacheada), luego fetch+decode en un hilo de fondo (`produceState` cancela el
 *  bloque al desmontarse). Cualquier fallo —sin red, imagen corrupta,
 *  demasiado grande— deja el fallback. */
@Composable
fun MarketImage(
    source: String?,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: @Composable () -> Unit,
) {
    // With no source, the placeholder is shown and no producer is started.
    if (source == null) {
        placeholder()
        return
    }
    val loaded = produceState<ImageBitmap?>(
        initialValue = MarketImages.cached(source)?.asImageBitmap(),
        source,
    ) {
        // The value is reset from the cache for the current source; on a hit the background fetch is skipped.
        value = MarketImages.cached(source)?.asImageBitmap()
        if (value == null) {
            // load blocks on the network and on decoding, so it runs on the IO dispatcher.
            value = withContext(Dispatchers.IO) { MarketImages.load(source)?.asImageBitmap() }
        }
    }.value
    if (loaded == null) placeholder() else Image(bitmap = loaded, contentDescription = null, modifier = modifier, contentScale = contentScale)
}
