/*
 * Holds one flow's verifier, state, start time, purpose and account from begin to consume;
 * toString hides every field.
 */
package com.ixlevo

import java.time.Instant

class AuthBrowserPending(val verifier: String, val state: String, val created: Instant, val purpose: AuthBrowserPurpose, val accountId: String?) {
    override fun toString(): String = "AuthBrowserPending([redacted])"
}
