/*
 * Holds an HTTP status and body; toString hides the body.
 */
package com.ixlevo

class AuthHttpReply(
    val status: Int,
    val body: String,
) {
    override fun toString(): String = "AuthHttpReply(status=$status, body=[redacted])"
}
