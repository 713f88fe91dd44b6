/*
 * Fetches a URL with a GET request that sends the key in an apikey header, and returns the status
 * plus the body bytes, which are read only for a 200 response. Time is bounded two ways: a daemon
 * timer disconnects the connection after totalMillis, and the read loop checks a nanoTime deadline
 * between reads. Size is capped at 8,000,000 bytes, both by the declared length and while
 * streaming. The finally block cancels the timer and disconnects on every exit path.
 */
package com.ixlevo

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask

/** Feed transport with bounded response handling. */
class HttpTransport(private val totalMillis: Long = 30_000) : Transport {
    override fun get(url: String, key: String): HttpResponse {
        val deadline = System.nanoTime() + totalMillis * 1_000_000
        val connection = URL(url).openConnection() as HttpURLConnection
        val timer = Timer("feed-deadline", true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                connection.disconnect()
            }
        }, totalMillis)
        try {
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx status comes back as a non-200 response with an
            // empty body.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("apikey", key)
            connection.setRequestProperty("Accept", "application/json")

            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) return HttpResponse(status, ByteArray(0))
            // An unknown length reports -1 and passes this check, but the cap inside the read loop
            // still applies.
            if (connection.contentLengthLong > 8_000_000) throw FeedTooLargeException()

            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    if (System.nanoTime() > deadline) throw IOException("Feed request exceeded its time limit")
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    if (output.size() > 8_000_000) throw FeedTooLargeException()
                }
            }
            return HttpResponse(status, output.toByteArray())
        } finally {
            timer.cancel()
            connection.disconnect()
        }
    }
}
