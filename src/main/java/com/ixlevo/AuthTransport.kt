/*
 * Sends one HTTP request and returns its reply; usable as a lambda.
 */
package com.ixlevo

import java.net.URI

fun interface AuthTransport {
    fun send(
        uri: URI,
        method: String,
        headers: Map<String, String>,
        body: String?,
    ): AuthHttpReply
}
