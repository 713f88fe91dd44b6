/*
 * Supplies raw bytes for catalog, directory and per-id detail; detail may return null or throw
 * JSONException.
 */
package com.ixlevo

import java.io.IOException
import org.json.JSONException

interface MarketSource {
    @Throws(IOException::class)
    fun catalog(): ByteArray

    @Throws(IOException::class)
    fun directory(): ByteArray

    @Throws(IOException::class, JSONException::class)
    fun detail(id: String): ByteArray?
}
