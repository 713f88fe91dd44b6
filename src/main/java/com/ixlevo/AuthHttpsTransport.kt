/*
 * Performs one HTTPS exchange with HttpURLConnection and returns its status and body text. Connect
 * and read timeouts are backed by a daemon timer that drops the connection after 45 seconds
 * overall. The timer and connection are released in finally on every path. Redirects and caching
 * are off, and bodies over 1 MiB are rejected.
 */
package com.ixlevo

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Timer
import java.util.TimerTask

internal class AuthHttpsTransport : AuthTransport {
    override fun send(
        uri: URI,
        method: String,
        headers: Map<String, String>,
        body: String?,
    ): AuthHttpReply {
        // Non-https URIs and URIs with embedded credentials are refused here whatever the caller
        // checked.
        require(uri.scheme == "https" && uri.userInfo == null)
        val connection = (uri.toURL().openConnection() as HttpURLConnection)
        // Overall deadline: drops the connection if the whole exchange runs too long.
        val deadline = Timer("auth-deadline", true).apply {
            schedule(object : TimerTask() {
                override fun run() = connection.disconnect()
            }, 45_000)
        }
        return try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            connection.requestMethod = method
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                // The body is encoded as UTF-8, the Kotlin default for toByteArray.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null; the body is then
            // empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // Reads at most one byte past the limit so oversized replies can be rejected.
            val bytes = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (output.size() <= 1_048_576) {
                    // Each read is capped at what remains of the limit plus one. With 1,048,570
                    // bytes buffered it asks for at most 7, so output never exceeds 1,048,577
                    // bytes.
                    val read = input.read(buffer, 0, minOf(buffer.size, 1_048_577 - output.size()))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            // Exactly 1,048,576 bytes is accepted; one more is rejected.
            if (bytes.size > 1_048_576) throw AuthException(AuthFailure.INVALID_RESPONSE)
            AuthHttpReply(status, String(bytes))
        } finally {
            // Cancelling ends the timer thread so it does not outlive the call.
            deadline.cancel()
            connection.disconnect()
        }
    }
}
