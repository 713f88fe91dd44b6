/*
 * Carries the browser code and verifier; toString hides all fields.
 */
package com.ixlevo

class AuthBrowserExchange(
    val code: String,
    val verifier: String,
    val purpose: AuthBrowserPurpose,
    val accountId: String?
) {
    override fun toString() = "AuthBrowserExchange([redacted])"
}
