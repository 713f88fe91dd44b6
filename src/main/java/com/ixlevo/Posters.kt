/*
 * Downloads poster images over HTTP, decodes them at a capped width and keeps them in a memory LRU
 * cache keyed by URL. install sets up a process-wide disk HTTP cache that load's connections then
 * use. cached reads memory only, while load goes through memory, posterAllowed, a size-capped
 * download, a bounds-only decode to pick a sample size, then the full decode and store.
 */
package com.ixlevo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.http.HttpResponseCache
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object Posters {
    // Sized in KiB: a sixteenth of the maximum heap.
    private val memory = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1_024 / 16).toInt()) {
        // Counts in KiB to match the capacity, so a 1080x1620 bitmap at 4 bytes per pixel
        // (6,998,400 bytes) costs 6,834.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1_024
    }

    fun install(context: Context) {
        if (HttpResponseCache.getInstalled() == null) {
            // Failures to install are ignored, and connections then run without a disk cache.
            runCatching { HttpResponseCache.install(File(context.cacheDir, "posters-http"), 32L * 1_024 * 1_024) }
        }
    }

    fun cached(url: String): Bitmap? = memory[url]

    fun load(url: String): Bitmap? {
        memory[url]?.let { return it }
        if (!posterAllowed(url)) return null

        val bytes = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.useCaches = true
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                // A redirect is not followed, so its non-200 code returns null at the next line
                // and the host check stays on the final host.
                connection.instanceFollowRedirects = false
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                // Unknown lengths come back as -1 and pass here, so the loop below enforces the
                // cap too.
                if (connection.contentLengthLong > POSTER_MAX_BYTES) return null
                val output = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(32_768)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        if (output.size() > POSTER_MAX_BYTES) return null
                    }
                }
                output.toByteArray()
            } finally {
                connection.disconnect()
            }
        } catch (e: Throwable) {
            return null
        }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Halves until the width fits: 4000 wide goes 4000, 2000, 1000, giving a sample of 4.
        while (bounds.outWidth / sample > POSTER_MAX_WIDTH) sample *= 2

        val bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        memory.put(url, bitmap)
        return bitmap
    }
}
