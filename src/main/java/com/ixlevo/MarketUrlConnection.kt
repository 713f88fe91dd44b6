/*
 * Sends one blocking HTTP request and returns the whole response body as bytes. It uses GET when
 * body is null, otherwise a UTF-8 JSON POST, and sends key in an apikey header when one is given.
 * Any status other than 200 raises MarketHttpException, including redirects because they are not
 * followed, as does an oversized body; the connection is disconnected on every path.
 */
package com.ixlevo

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

object MarketUrlConnection : MarketHttp {
    /**
     * Size cap applied both to the declared Content-Length and to the bytes actually read.
     */
    const val MAX_BYTES = 8_000_000

    override fun request(url: String, key: String?, body: String?): ByteArray {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (key != null) connection.setRequestProperty("apikey", key)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) throw MarketHttpException(status)
            // contentLengthLong is -1 when the length is unknown, so this check only rejects
            // early; the read loop enforces the cap.
            if (connection.contentLengthLong > MAX_BYTES) {
                throw MarketHttpException(HttpURLConnection.HTTP_ENTITY_TOO_LARGE)
            }

            val received = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    received.write(buffer, 0, read)
                    // Checked after each chunk, so a body of exactly MAX_BYTES is also rejected.
                    if (received.size() >= MAX_BYTES) {
                        throw MarketHttpException(HttpURLConnection.HTTP_ENTITY_TOO_LARGE)
                    }
                }
            }
            return received.toByteArray()
        } finally { connection.disconnect() }
    }
}
