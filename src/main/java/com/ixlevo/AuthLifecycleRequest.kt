/*
 * Carries an identity and a target deactivated flag, and toString hides both.
 */
package com.ixlevo

class AuthLifecycleRequest(
    val identity: AuthIdentity,
    val deactivated: Boolean,
) {
    override fun toString(): String = "AuthLifecycleRequest([redacted])"
}
