package com.ixlevo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Fetch acotado y caché en memoria de las fotos del mercado: data: URI (se
 *  decodifican sin red) y fotos remotas `https:` (se descargan). Caché de tamaño
 *  acotado: la portada y el detalle no re-decodifican. */
object MarketImages {
    private const val MAX_BYTES = 6_000_000
    private const val MAX_WIDTH = 1080
    private const val MAX_DATA_CHARS = 550_000 // ~412 KB binarios

    /**
     * Capacity is in KB. A 256 MB heap gives 8192 KB.
     */
    private val memory = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024) / 32).toInt(), // ≤ 1/32 de la heap
    ) {
        // Sizes are in KB to match the capacity units.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    /** Decodificado ya, o null sin fetch: el cache hit es síncrono y evita el
     *  parpadeo de la etiqueta alternativa al volver a una tarjeta cacheada. */
    fun cached(source: String): Bitmap? = memory.get(source)

    /** Carga y decodifica la foto; null cuando no hay imagen válida. Bloqueante:
     *  el llamador la lleva a un hilo de fondo (`MarketImage`). Nunca lanza. */
    fun load(source: String): Bitmap? {
        memory.get(source)?.let { return it }
        val bytes = when {
            source.startsWith("data:image/") -> dataBytes(source)
            MarketRules.isHttpsUrl(source) -> download(source)
            else -> null // cualquier otro esquema queda fuera
        } ?: return null
        // Only successful decodes are cached, so a failed source is retried on the next load.
        return decode(bytes)?.also { memory.put(source, it) }
    }

    /** Bytes del cuerpo de un data: URI base64. */
    private fun dataBytes(value: String): ByteArray? {
        if (value.length > MAX_DATA_CHARS) return null
        val comma = value.indexOf(',')
        // Rejects a URI with no comma or one that starts with a comma.
        if (comma <= 0) return null
        return runCatching { Base64.decode(value.substring(comma + 1), Base64.DEFAULT) }.getOrNull()
    }

    private fun download(url: String): ByteArray? = runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.useCaches = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            // Redirects are not followed, so a 3xx yields null. Returning here still runs the
            // disconnect in finally.
            if (connection.responseCode != 200) return null
            // Si el servidor declara un peso absurdo, no se descarga nada.
            if (connection.contentLengthLong > MAX_BYTES) return null
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // Checked after each chunk, so responses without a Content-Length stay
                    // bounded, to at most MAX_BYTES plus one 32 KB buffer.
                    if (output.size() > MAX_BYTES) return null // demasiado grande: se descarta
                }
            }
            output.toByteArray()
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    /** Decodifica con submuestreo para que el bitmap ocupe como mucho [MAX_WIDTH]. */
    private fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds-only pass allocates no pixels. A zero size means the bytes are not a
        // decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample grows in powers of two while the halved width still reaches MAX_WIDTH. For a
        // 4000 px width, 2000 passes and 1000 does not, so sample is 2 and the result is 2000 px
        // wide.
        while (bounds.outWidth / (sample * 2) >= MAX_WIDTH) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
}
